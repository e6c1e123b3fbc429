/*
 * Progress lookup request that inherits captcha fields from AcCaptchaCheckParam and adds an
 * enterprise, an attribute code and a value; userCheck takes it as its argument.
 */
package cn.lansatec.client.organization.personaudit.param;

import cn.lansatec.client.account.verify.param.AcCaptchaCheckParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 注册进度查询参数：checkName 为查询用的唯一属性编码，checkNameValue 为其值，另带验证码
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PersonAuditCheckParam extends AcCaptchaCheckParam {

    private String businessId;

    private String checkName;

    private String checkNameValue;
}
