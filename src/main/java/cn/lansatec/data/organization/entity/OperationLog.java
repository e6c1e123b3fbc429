/*
 * Audit entry recording who did what within a tenant. Unlike the other entities here, its id is a
 * Long.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 操作日志
 */
@Data
public class OperationLog {

    private Long id;

    private String businessId;

    private String userId;

    private String userName;

    private String content;

    private Long createTime;
}
