/*
 * Two yes/no device abilities held as int codes. Both pairs reuse 0 and 1, so a code alone does
 * not tell which ability it describes.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 设备能力：是否支持绑定多个图库、是否支持人员有效期
 */
public enum DeviceAbilityEnum {

    /** 不支持多图库 */
    NOT_SUPPORT_MULTI_PERSON_GROUP(0),

    /** 支持多图库 */
    SUPPORT_MULTI_PERSON_GROUP(1),

    /** 不支持人员有效期 */
    NOT_SUPPORT_PERSON_VALIDDATE(0),

    /** 支持人员有效期 */
    SUPPORT_PERSON_VALIDDATE(1);

    private final int code;

    DeviceAbilityEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
