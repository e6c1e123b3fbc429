/*
 * Filters image store association rules by store, action, and one or several associated object ids
 * of a given id type.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 图库关联规则查询条件
 */
@Data
public class GetsImageStoreAssociatedDTO {

    private String imageStoreId;

    private Integer associatedAction;

    private String associatedObjectId;

    private List<String> associatedObjectIds;

    private Integer associatedObjectIdType;
}
