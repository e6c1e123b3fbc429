/*
 * Holds the single cutoff value used to purge old operation log entries.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 删除操作日志参数：删除此时间之前的日志
 */
@Data
public class OperationLogDelParam {

    private Long deleteTime;
}
