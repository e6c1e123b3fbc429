/*
 * Short result of getByUniqueCondition: the id and name plus the four unique attributes, which are
 * user name, phone, email and person code.
 */
package cn.lansatec.client.organization.personimg.result;

import lombok.Data;

/**
 * 按唯一属性（用户名、手机号码、邮箱、工号）查到的人员
 */
@Data
public class ImgStorePersonResult {

    private String id;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;
}
