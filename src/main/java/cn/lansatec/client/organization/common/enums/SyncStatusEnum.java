package cn.lansatec.client.organization.common.enums;

/**
 * 设备人员同步记录状态
 */
public enum SyncStatusEnum {

    /** 设备未拉取 */
    NOT_PULL(0);

    private final int value;

    SyncStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
