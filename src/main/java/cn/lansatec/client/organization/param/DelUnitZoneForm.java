/*
 * Removes the zone links of every listed unit id.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 删除单位与区域关联参数
 */
@Data
public class DelUnitZoneForm {

    private List<String> unitIds;
}
