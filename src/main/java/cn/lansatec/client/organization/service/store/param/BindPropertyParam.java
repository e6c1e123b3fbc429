/*
 * One pairing in AddPersonRegistryParam.propertyList; PersonPropertiesResult reports such pairings
 * back through bindProp and bindPropName.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 身份证属性与人员属性的关联，property 为身份证属性编码，bindPropertyId 为人员属性ID
 */
@Data
public class BindPropertyParam {

    private String property;

    private String bindPropertyId;
}
