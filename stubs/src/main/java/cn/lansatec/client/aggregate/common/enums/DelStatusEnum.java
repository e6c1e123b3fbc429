package cn.lansatec.client.aggregate.common.enums;

/**
 * Stand-in for the aggregate service's deletion flag: 0 normal, 1 deleted.
 */
public enum DelStatusEnum {

    NORAML((short) 0),

    DELETED((short) 1);

    private final Short code;

    DelStatusEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }
}
