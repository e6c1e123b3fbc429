/*
 * Request to create an organization type with its child-level flag and its custom property
 * definitions.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 新增机构类型参数，hasLowerLevel 1-可以有下级 0-不可以
 */
@Data
public class AddOrganizationTypeParam {

    private String businessId;

    private String name;

    private Integer hasLowerLevel;

    private List<OrganizationTypePropertyParam> properties;
}
