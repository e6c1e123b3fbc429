/*
 * Row returned by syncAccountCheck; it carries the person's unique attributes plus
 * createSysAccount and sysAccountId, which show whether an account is already bound.
 */
package cn.lansatec.client.organization.personimg.result;

import lombok.Data;

/**
 * 同步账号检查结果：用户名、手机号码、邮箱或工号与条件相同的人员及其开通系统账号情况
 */
@Data
public class UserAccountCheckResult {

    private String personId;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    private Short createSysAccount;

    private String sysAccountId;
}
