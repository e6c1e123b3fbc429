/*
 * Property codes that must be unique within a business; hasProperty reports whether a code is one
 * of them.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 企业内取值唯一的人员属性，value 为人员属性编码
 */
public enum UniquePropertyEnum {

    /** 用户名 */
    USER_NAME("userName"),

    /** 手机号码 */
    PHONE("phone"),

    /** 邮箱 */
    EMAIL("email"),

    /** 工号 */
    PERSON_CODE("personCode");

    private final String value;

    UniquePropertyEnum(String value) {
        this.value = value;
    }

    public static boolean hasProperty(String code) {
        // The match is exact and case-sensitive: null or "name" returns false, and "phone" returns
        // true.
        for (UniquePropertyEnum property : values()) {
            if (property.value.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
