/*
 * MyBatis mapper that appends operation log rows and purges those older than a given time.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.OperationLog;

/**
 * 操作日志表 OPERATION_LOG
 */
public interface OperationLogMapper {

    int addLog(OperationLog log);

    /** 删除此时间之前的日志 */
    int deleteByDelTime(Long deleteTime);
}
