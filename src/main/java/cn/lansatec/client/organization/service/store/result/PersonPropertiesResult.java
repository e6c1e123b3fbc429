/*
 * Element of PersonRegistryResult.propertyList, describing one person attribute that can be
 * registered and how it is bound.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 人员注册属性：hasChecked 已勾选（未勾选为 0），hasDisabled 不可取消，hasUnique 唯一属性；
 * bindProp、bindPropName 为人证注册关联的身份证属性编码和名称，value 为注册审核中的值
 */
@Data
public class PersonPropertiesResult {

    private String id;

    private String code;

    private String name;

    private Short type;

    private Short hasRequired;

    private String reminder;

    private Integer orderNum;

    /**
     * Initialised to 0, so an unset hasChecked reads as unchecked instead of null; the other has*
     * flags have no default.
     */
    private Integer hasChecked = 0;

    private Integer hasDisabled;

    private Integer hasUnique;

    private String bindProp;

    private String bindPropName;

    private String value;
}
