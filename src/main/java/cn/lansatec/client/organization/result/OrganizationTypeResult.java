/*
 * Detail view of an organization type that matches AreaTypeResult. It adds status and returns
 * properties as OrganizationTypePropertyParam objects, the parameter type, instead of the list
 * row's joined string.
 */
package cn.lansatec.client.organization.result;

import cn.lansatec.client.organization.param.organization.OrganizationTypePropertyParam;

import java.util.List;

import lombok.Data;

/**
 * 机构类型详情
 */
@Data
public class OrganizationTypeResult {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Integer hasLowerLevel;

    private Integer hasDefault;

    private Integer status;

    private List<OrganizationTypePropertyParam> properties;

    private Long createTime;

    private Long lastUpdateTime;
}
