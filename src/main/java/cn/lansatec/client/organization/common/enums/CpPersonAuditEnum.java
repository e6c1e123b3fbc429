package cn.lansatec.client.organization.common.enums;

/**
 * 人员注册审核状态
 */
public enum CpPersonAuditEnum {

    /** 待审核 */
    INIT((short) 0),

    /** 审核通过 */
    AGREE((short) 1);

    private final Short code;

    CpPersonAuditEnum(Short code) {
        this.code = code;
    }

    public Short getCode() {
        return code;
    }
}
