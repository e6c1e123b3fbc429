/*
 * Defines one custom property of an organization type. Its code names the Organization column that
 * stores the value. Equality on id alone makes two copies with different names or statuses count
 * as the same property in sets and list lookups.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 机构类型自定义属性，code 为 ext1~ext30，对应机构上保存属性值的字段；status 0-有效 1-失效，其余为公共属性。
 * 同一属性以 id 判断相等。
 */
@Data
@EqualsAndHashCode(of = "id")
public class OrganizationTypeProperties {

    private String id;

    private String businessId;

    private String organizationTypeId;

    private String name;

    private String code;

    private Integer hasRequired;

    private Integer status;

    private Integer orderNum;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
