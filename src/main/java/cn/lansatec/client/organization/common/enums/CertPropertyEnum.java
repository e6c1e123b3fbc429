/*
 * Maps the identity card fields used in certificate registration to a display name and a sort
 * position; getSort(String) looks a field up by its name.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人证注册的身份证属性：value 为身份证信息中的字段名，sort 为注册属性列表中的顺序
 */
public enum CertPropertyEnum {

    /** 姓名 */
    NAME("name", "姓名", 1),

    /** 身份证号 */
    CARD_ID("cardId", "身份证号", 2),

    /** 性别 */
    SEX("sex", "性别", 3),

    /** 出生日期 */
    BIRTHDAY("birthday", "出生日期", 4),

    /** 身份证照片 */
    CARD_IMAGE_PATH("cardImagePath", "身份证照片", 5);

    private final String value;

    private final String description;

    private final Integer sort;

    CertPropertyEnum(String value, String description, Integer sort) {
        this.value = value;
        this.description = description;
        this.sort = sort;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public Integer getSort() {
        return sort;
    }

    /** 身份证属性的顺序，未知属性为 null */
    public static Integer getSort(String value) {
        for (CertPropertyEnum property : values()) {
            // Matching calls equals on the constant's value, so a null or unknown name such as
            // "address" falls through to null, while "sex" gives 3. A caller that unboxes the
            // result must check for null first.
            if (property.value.equals(value)) {
                return property.sort;
            }
        }
        return null;
    }
}
