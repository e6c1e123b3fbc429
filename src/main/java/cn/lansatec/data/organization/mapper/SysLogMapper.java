/*
 * MyBatis mapper that writes one system operation log row.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.SysLog;

/**
 * 系统操作日志表 SYS_LOG
 */
public interface SysLogMapper {

    int addLog(SysLog log);
}
