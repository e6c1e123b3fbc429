/*
 * Binds the listed unit ids to one area of a business.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 区域绑定单位参数
 */
@Data
public class AddUnitAreaParam {

    private String businessId;

    private String areaId;

    private List<String> unitIds;
}
