/*
 * Result row of ImgStorePersonMapper.SyncAccountCheck: a person's matching identifiers, plus
 * whether a system account was created and that account's id.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 账号同步检查：与账号的用户名、手机号、邮箱或工号相同的人员及其开通账号情况
 */
@Data
public class PersonAccountCheckResult {

    private String personId;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    private Short createSysAccount;

    private String sysAccountId;
}
