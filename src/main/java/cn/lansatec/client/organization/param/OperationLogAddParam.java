/*
 * One operation log entry: who acted, in which business, what was done and when.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 新增操作日志参数
 */
@Data
public class OperationLogAddParam {

    private String businessId;

    private String userId;

    private String userName;

    private String content;

    private Long createTime;
}
