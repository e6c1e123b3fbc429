/*
 * Filter for page; audit status and source are Short codes, and businessId limits the search to
 * one enterprise.
 */
package cn.lansatec.client.organization.personaudit.param;

import lombok.Data;

/**
 * 人员注册信息分页查询条件，name 为模糊匹配
 */
@Data
public class PersonAuditQueryParam {

    private String businessId;

    private String name;

    private Short auditStatus;

    private Short source;
}
