/*
 * Two of the person property type codes as primitive shorts: 3 for dates and 4 for images.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人员属性类型（ImgPersonProGetResult.type）
 */
public enum PropertyTypeEnum {

    /** 日期，值为毫秒时间戳 */
    TIME((short) 3),

    /** 图片，值为文件路径 */
    FILE((short) 4);

    private final short value;

    PropertyTypeEnum(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }
}
