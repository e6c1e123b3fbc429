/*
 * One shared property with an id, a name, an Integer hasRequired flag and an Integer orderNum.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 机构属性集合中的一项
 */
@Data
public class OrganizationTypePropertyCommonResult {

    private String id;

    private String name;

    private Integer hasRequired;

    private Integer orderNum;
}
