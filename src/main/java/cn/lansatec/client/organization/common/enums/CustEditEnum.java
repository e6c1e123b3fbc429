/*
 * Bit flags for photo edits: skin tone plus blemish gives 2 + 4 = 6, and 6 & 4 tests for blemish.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 注册照修图项，各项编码为二进制位，多项修图时编码相加
 */
public enum CustEditEnum {

    /** 瘦脸塑形 */
    FT_MORPH(1),

    /** 肤色调整 */
    FT_SKINALL(2),

    /** 祛除瑕疵 */
    FT_BLEMISH(4);

    private final int code;

    CustEditEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
