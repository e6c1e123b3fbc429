/*
 * Per-tenant record of a system operation: who made it (loginName, contactPerson), what kind of
 * change it was (logType), which service and module it touched, the client IP, and whether it
 * succeeded.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 系统操作日志，logType 3-修改 5-新增 6-删除，status 1-成功
 */
@Data
public class SysLog {

    private String id;

    private String businessId;

    private String loginName;

    private String contactPerson;

    private Integer logType;

    private String serviceCode;

    private String module;

    private String remark;

    private String ip;

    private Integer status;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
