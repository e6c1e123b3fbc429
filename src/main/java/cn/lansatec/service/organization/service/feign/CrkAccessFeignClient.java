/*
 * Declares a POST to the access-control service named by feign.crk.access.name, which defaults to
 * ninca-crk-std. The call sends the condition form as the JSON body and returns a device list. Its
 * fallback bean answers failed calls with a failed result instead of an exception.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.param.AcsDeviceRestructureConditionForm;
import cn.lansatec.client.organization.result.AcsDeviceNewResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 门禁接口客户端定义
 */
@FeignClient(value = "${feign.crk.access.name:ninca-crk-std}",
fallback = CrkAccessFeignClient.CrkAccessFeignClientFallback.class)
public interface CrkAccessFeignClient {

    /**
     * 按条件查询设备列表
     *
     * @param param
     * @return
     */
    @PostMapping(value = "/intelligent/acs/device/restructure/condition")
    LansatecResult<List<AcsDeviceNewResult>> listCondition(@RequestBody AcsDeviceRestructureConditionForm param);


    @Component
    class CrkAccessFeignClientFallback extends AbstractFallback implements CrkAccessFeignClient {
        /**
         * The failure carries code 5000001, and its message is the literal method name rather than
         * a localized text looked up through AbstractFallback.
         */
        @Override
        public LansatecResult<List<AcsDeviceNewResult>> listCondition(AcsDeviceRestructureConditionForm param) {
            logger.error("call " + "listCondition" + " failed");
            return LansatecResult.fail("5000001", "listCondition");
        }
    }

}
