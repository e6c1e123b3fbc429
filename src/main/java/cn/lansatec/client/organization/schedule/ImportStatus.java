/*
 * Maps import status codes 1 to 4 to constants. value() gives the stored number and from turns a
 * stored Integer back into a constant.
 */
package cn.lansatec.client.organization.schedule;

/**
 * 批量导入记录状态：待处理、处理中、完成、异常
 */
public enum ImportStatus {

    /** 待处理 */
    NONE(1),

    /** 处理中 */
    PROCESSING(2),

    /** 导入完成 */
    COMPLETE(3),

    /** 导入异常 */
    EXCEPTION(4);

    private final int value;

    ImportStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Linear scan of values() that returns null for a null input or any unknown code, so from(5)
     * gives null and callers must null-check.
     */
    public static ImportStatus from(Integer value) {
        for (ImportStatus status : values()) {
            // The null check comes first because status.value == value unboxes the Integer and
            // would throw NullPointerException on null.
            if (value != null && status.value == value) {
                return status;
            }
        }
        return null;
    }
}
