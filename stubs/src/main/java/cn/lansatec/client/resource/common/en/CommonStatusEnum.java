package cn.lansatec.client.resource.common.en;

/**
 * Stand-in for the resource service's common status: 1 enabled.
 */
public enum CommonStatusEnum {

    ENABLE((short) 1);

    private final Short code;

    CommonStatusEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }
}
