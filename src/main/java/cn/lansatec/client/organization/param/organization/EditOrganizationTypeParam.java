/*
 * Update request for an organization type; it mirrors AddOrganizationTypeParam and adds an id.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 编辑机构类型参数；初始化机构属性集合时只读 properties
 */
@Data
public class EditOrganizationTypeParam {

    private String id;

    private String businessId;

    private String name;

    private Integer hasLowerLevel;

    private List<OrganizationTypePropertyParam> properties;
}
