/*
 * Argument of syncAccountBind and syncAccountUnbind; it pairs a person with a system account id.
 */
package cn.lansatec.client.organization.personimg.param;

import lombok.Data;

/**
 * 人员绑定或解绑系统账号参数
 */
@Data
public class SyncAccountParam {

    private String businessId;

    private String personId;

    private String sysAccountId;
}
