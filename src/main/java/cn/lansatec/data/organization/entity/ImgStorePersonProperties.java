/*
 * Holds one person-property definition for a tenant. Lombok generates accessors, both
 * constructors, equality on id only, and a builder that starts with getBuilder(), ends with
 * bulid() and names its setters with a set prefix. hasRequired is stored as a Short but also
 * accepts an Integer, through an overloaded setter and an extra builder method.
 */
package cn.lansatec.data.organization.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 人员属性，code 为人员字段名（自定义属性为 ext1~ext40）；type 1-文本 2-选择 3-日期 4-图片；
 * status 0-有效 1-失效 2-平台（businessId lansatec）预置属性；同一 id 即同一属性
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(of = "id")
@Builder(builderMethodName = "getBuilder", buildMethodName = "bulid", setterPrefix = "set")
public class ImgStorePersonProperties {

    private String id;

    private String businessId;

    private String code;

    private String name;

    private Short type;

    private Integer status;

    private Integer hasDefault;

    private Short hasRequired;

    private Integer hasSysAccount;

    private Integer hasSysAccountAvailable;

    private Integer orderNum;

    /** 未填写必填属性时的提示 */
    private String reminder;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    /**
     * Written by hand because Lombok generates no setter when a method with the same name and
     * argument count already exists, as the Integer overload does.
     */
    public void setHasRequired(Short hasRequired) {
        this.hasRequired = hasRequired;
    }

    /**
     * Narrows the Integer with shortValue(), so 1 becomes (short) 1 and null stays null. Values
     * outside the short range wrap, so 65536 becomes 0.
     */
    public void setHasRequired(Integer hasRequired) {
        this.hasRequired = hasRequired == null ? null : hasRequired.shortValue();
    }

    /**
     * Lombok adds the remaining builder fields and methods to this class, and the method declared
     * here sits beside them.
     */
    public static class ImgStorePersonPropertiesBuilder {

        /**
         * Lets the builder take an Integer as well, narrowing it the same way as the entity's
         * Integer setter.
         */
        public ImgStorePersonPropertiesBuilder setHasRequired(Integer hasRequired) {
            this.hasRequired = hasRequired == null ? null : hasRequired.shortValue();
            return this;
        }
    }
}
