/*
 * Tenant-scoped organization type that Organization.typeId and
 * OrganizationTypeProperties.organizationTypeId refer to. A status value marks deletion instead of
 * removing the row.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 机构类型，hasLowerLevel 1-可以有下级 0-不可以，status 0-有效 1-已删除
 */
@Data
public class OrganizationType {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Integer hasLowerLevel;

    private Integer hasDefault;

    private Integer status;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
