/*
 * Progress of one device person sync record as int codes 0 to 3, from not pulled to success or
 * failure.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 设备人员同步记录状态
 */
public enum SyncStatusEnum {

    /** 设备未拉取 */
    NOT_PULL(0),

    /** 设备已拉取 */
    PULL(1),

    /** 设备同步成功 */
    SYNC_SUCCESS(2),

    /** 设备同步失败 */
    SYNC_FAIL(3);

    private final int value;

    SyncStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
