/*
 * Links one unit, given by id and name, to a list of zone ids.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 新增单位与区域关联参数
 */
@Data
public class AddUnitZoneRefForm {

    private String unitId;

    private String unitName;

    private List<String> zoneIds;
}
