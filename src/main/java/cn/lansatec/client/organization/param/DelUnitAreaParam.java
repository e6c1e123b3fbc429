/*
 * Unbinds the listed unit ids from one area; it has the same fields as AddUnitAreaParam.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 区域解绑单位参数
 */
@Data
public class DelUnitAreaParam {

    private String businessId;

    private String areaId;

    private List<String> unitIds;
}
