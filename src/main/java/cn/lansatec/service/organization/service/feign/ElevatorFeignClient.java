/*
 * Declares two POST calls on the same elevator-app service as ElevatorAppFeignClient, but with no
 * path prefix, so the mappings spell out /elevator themselves. listByImageId therefore hits the
 * same /elevator/passRule/image endpoint as passRule there, typed with different classes. Both
 * calls send their form as a JSON body. The fallback returns failed results whose message is the
 * method name.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.param.AcsPassRuleImageForm;
import cn.lansatec.client.organization.param.AcsRestructureQueryForm;
import cn.lansatec.client.organization.result.AcsDeviceRestructureResult;
import cn.lansatec.client.organization.result.AcsPassRuleImageResultDto;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 电梯接口客户端定义
 */
@FeignClient(value = "${feign.elevator.name:elevator-app}",
        fallback = ElevatorFeignClient.ElevatorFeignClientFallback.class)
public interface ElevatorFeignClient {

    /**
     * 按底图查询通行规则
     *
     * @param param
     * @return
     */
    @PostMapping(value = "/elevator/passRule/image")
    LansatecResult<List<AcsPassRuleImageResultDto>> listByImageId(@RequestBody AcsPassRuleImageForm param);

    /**
     * 按条件查询设备列表
     *
     * @param param
     * @return
     */
    @PostMapping(value = "/elevator/restructure/condition")
    LansatecResult<List<AcsDeviceRestructureResult>> listCondition(@RequestBody AcsRestructureQueryForm param);


    @Component
    class ElevatorFeignClientFallback extends AbstractFallback implements ElevatorFeignClient {
        /**
         * Failures use code 5000001 with the plain method name as message, the same scheme as
         * CrkAccessFeignClient.
         */
        @Override
        public LansatecResult<List<AcsPassRuleImageResultDto>> listByImageId(AcsPassRuleImageForm param) {
            logger.error("call " + "listByImageId" + " failed");
            return LansatecResult.fail("5000001", "listByImageId");
        }
        /**
         * listCondition fails with the same code, 5000001, so only the message text tells the two
         * methods apart.
         */
        @Override
        public LansatecResult<List<AcsDeviceRestructureResult>> listCondition(AcsRestructureQueryForm form) {
            logger.error("call " + "listCondition" + " failed");
            return LansatecResult.fail("5000001", "listCondition");
        }
    }

}
