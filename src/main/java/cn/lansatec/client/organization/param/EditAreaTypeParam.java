/*
 * Request to update an area type by its id; unlike AddAreaTypeParam, it has no hasDefault field.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 编辑区域类型参数
 */
@Data
public class EditAreaTypeParam {

    private String id;

    private String businessId;

    private String name;

    private Integer hasLowerLevel;

    private List<AreaTypePropertyParam> properties;
}
