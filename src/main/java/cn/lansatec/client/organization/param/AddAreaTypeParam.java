/*
 * Request to create an area type, with flags for lower levels and default, and the list of its
 * custom properties.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 新增区域类型参数
 */
@Data
public class AddAreaTypeParam {

    private String businessId;

    private String name;

    private Integer hasLowerLevel;

    private Integer hasDefault;

    private List<AreaTypePropertyParam> properties;
}
