package cn.lansatec.stub.account;

import cn.lansatec.client.account.verify.param.AcCaptchaCheckParam;
import cn.lansatec.client.account.verify.service.AcCaptchaService;
import cn.lansatec.cloud.result.LansatecResult;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the account service's AcCaptchaService: no code is sent; the one code it accepts is
 * lansatec.stub.captcha, and any other code is refused.
 */
@Service
public class AcCaptchaServiceStub implements AcCaptchaService {

    @Value("${lansatec.stub.captcha}")
    private String captcha;

    @Override
    public LansatecResult<Boolean> checkCaptcha(AcCaptchaCheckParam param) {
        if (captcha.equals(param.getCaptcha())) {
            return LansatecResult.success(Boolean.TRUE);
        }
        return LansatecResult.fail("40000001", "wrong captcha");
    }
}
