package cn.lansatec.client.account.verify.service;

import cn.lansatec.client.account.verify.param.AcCaptchaCheckParam;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * Stand-in for the account service's verification codes.
 */
public interface AcCaptchaService {

    /** Success when the code is the one the user was sent, a failure otherwise. */
    LansatecResult<Boolean> checkCaptcha(AcCaptchaCheckParam param);
}
