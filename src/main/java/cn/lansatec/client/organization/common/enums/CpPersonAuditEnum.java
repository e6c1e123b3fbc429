/*
 * Audit states for person registration, held as Short codes 0 to 2 with a display message;
 * getMessage turns a stored code into its text.
 */
package cn.lansatec.client.organization.common.enums;

/**
 * 人员注册审核状态
 */
public enum CpPersonAuditEnum {

    /** 待审核 */
    INIT((short) 0, "待审核"),

    /** 审核通过 */
    AGREE((short) 1, "审核通过"),

    /** 审核拒绝 */
    REFUSE((short) 2, "审核拒绝");

    private final Short code;

    private final String message;

    CpPersonAuditEnum(Short code, String message) {
        this.code = code;
        this.message = message;
    }

    public Short getCode() {
        return code;
    }

    /** 审核状态的名称，未知状态为 null */
    public static String getMessage(Short code) {
        for (CpPersonAuditEnum status : values()) {
            // Short.equals compares against a boxed Short: code 1 gives the approval text, while
            // null or 3 gives null.
            if (status.code.equals(code)) {
                return status.message;
            }
        }
        return null;
    }
}
