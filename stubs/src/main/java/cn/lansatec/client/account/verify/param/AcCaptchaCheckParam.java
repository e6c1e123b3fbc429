package cn.lansatec.client.account.verify.param;

import lombok.Data;

/**
 * Stand-in for the account service's captcha check parameter: the code the user typed.
 */
@Data
public class AcCaptchaCheckParam {

    private String captcha;
}
