/*
 * List row for an organization type that mirrors the area type list row field for field, with
 * properties joined into one string.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 机构类型列表项，properties 为属性名称以逗号连接，deletable 0-不可删除 1-可删除
 */
@Data
public class OrganizationTypeListResult {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Integer hasLowerLevel;

    private Integer hasDefault;

    private String properties;

    private Integer deletable;

    private Long createTime;

    private Long lastUpdateTime;
}
