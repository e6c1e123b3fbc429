/*
 * Two constants with int codes 0 and 1. getCode exposes the number, and there is no reverse lookup
 * like ImportStatus.from.
 */
package cn.lansatec.client.organization.service.store.enums;

/**
 * 设备分页拉取是否结束
 */
public enum EndFlagEnum {

    /** 未结束，设备继续拉取 */
    NO_END(0),

    /** 已结束 */
    END(1);

    private final int code;

    EndFlagEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
