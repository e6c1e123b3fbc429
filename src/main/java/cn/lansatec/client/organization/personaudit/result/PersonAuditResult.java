/*
 * Return value of userCheck: the numeric audit status plus its display text.
 */
package cn.lansatec.client.organization.personaudit.result;

import lombok.Data;

/**
 * 注册进度：审核状态及其名称
 */
@Data
public class PersonAuditResult {

    private Short auditStatus;

    private String auditStatusStr;
}
