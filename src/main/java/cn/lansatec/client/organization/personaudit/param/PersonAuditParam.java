/*
 * Wraps the single registration id passed to checkById.
 */
package cn.lansatec.client.organization.personaudit.param;

import lombok.Data;

/**
 * 人员注册信息查询参数
 */
@Data
public class PersonAuditParam {

    private String id;
}
