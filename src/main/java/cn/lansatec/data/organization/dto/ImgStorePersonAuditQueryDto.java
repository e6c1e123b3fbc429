/*
 * Filters registrations by enterprise, name, audit status and source, with the same types as the
 * entity fields.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 人员注册信息分页查询条件，name 为模糊匹配
 */
@Data
public class ImgStorePersonAuditQueryDto {

    private String businessId;

    private String name;

    private Short auditStatus;

    private Short source;
}
