/*
 * Maps the unique person properties that registration progress can be queried by to upper-case
 * column names through getMessage.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 注册进度查询可用的唯一属性：code 为人员属性编码，message 为对应的列
 */
public enum CpPersonAuditUniqueEnum {

    /** 用户名 */
    USER_NAME("userName", "USER_NAME"),

    /** 手机号码 */
    PHONE("phone", "PHONE"),

    /** 邮箱 */
    EMAIL("email", "EMAIL"),

    /** 工号 */
    PERSON_CODE("personCode", "PERSON_CODE");

    private final String code;

    private final String message;

    CpPersonAuditUniqueEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /** 属性对应的列，不可用于查询的属性为 null */
    public static String getMessage(String code) {
        // "phone" gives PHONE. Any other code, including null or "name", yields null, so a null
        // result means the property cannot be queried.
        for (CpPersonAuditUniqueEnum property : values()) {
            if (property.code.equals(code)) {
                return property.message;
            }
        }
        return null;
    }
}
