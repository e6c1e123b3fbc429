/*
 * Defines one custom property of an organization type; its code names the ext slot that holds its
 * value in AddOrganizationParam and EditOrganizationParam.
 */
package cn.lansatec.client.organization.param.organization;

import lombok.Data;

/**
 * 机构类型自定义属性，code 为 ext1~ext30；hasRequired 1-必填 0-非必填
 */
@Data
public class OrganizationTypePropertyParam {

    private String id;

    private String name;

    private String code;

    private Integer hasRequired;

    private Integer orderNum;
}
