package cn.lansatec.client.aggregate.common.enums;

/**
 * Stand-in for the aggregate group service's image store sync status: 0 waiting for the person
 * sync, 1 syncing, 2 completed.
 */
public enum SyncStatusEnum {

    SYNC_WAIT(0),

    SYNC_ING(1),

    SYNC_COMPLETED(2);

    private final Integer code;

    SyncStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
