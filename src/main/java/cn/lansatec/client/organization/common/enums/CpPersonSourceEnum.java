/*
 * Origins of a person record as Short codes 0 to 3, read through getCode; no lookup from a code
 * back to its constant is defined.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人员来源：页面录入、人证注册、抓拍图库、设备注册
 */
public enum CpPersonSourceEnum {

    /** 页面录入 */
    PAGE((short) 0),

    /** 人证注册 */
    CERT((short) 1),

    /** 抓拍图库 */
    CAPTURE((short) 2),

    /** 设备注册 */
    DEVICE((short) 3);

    private final Short code;

    CpPersonSourceEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }
}
