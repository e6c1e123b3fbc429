/*
 * Names the property codes that self-registration always keeps checked; hasProperty tells whether
 * a given code is one of them.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 自助注册必须勾选的人员属性，value 为人员属性编码
 */
public enum DefaultPropertyEnum {

    /** 人员姓名 */
    NAME("name", "人员姓名"),

    /** 注册照 */
    COMPARE_PICTURE("comparePicture", "注册照");

    private final String value;

    private final String description;

    DefaultPropertyEnum(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public static boolean hasProperty(String code) {
        // Exact, case-sensitive match on value: "name" and "comparePicture" give true, while
        // "Name" or null give false.
        for (DefaultPropertyEnum property : values()) {
            if (property.value.equals(code)) {
                return true;
            }
        }
        return false;
    }
}
