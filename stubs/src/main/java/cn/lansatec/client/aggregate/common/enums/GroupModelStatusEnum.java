package cn.lansatec.client.aggregate.common.enums;

/**
 * Stand-in for the aggregate group service's face model status of an image in a store (0, no
 * image, is left to the caller): 1 waiting, 2 modelling, 3 completed, 4 failed, 5 removal failed.
 */
public enum GroupModelStatusEnum {

    MODEL_WAIT((short) 1),

    MODEL_ING((short) 2),

    MODEL_COMPLETED((short) 3),

    MODEL_FAILED((short) 4),

    MODEL_DEL_FAILED((short) 5);

    private final Short code;

    GroupModelStatusEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }
}
