/*
 * Declares two POST calls under /elevator on the service named by feign.elevator.name, which
 * defaults to elevator-app. One matches pass rules for a single portrait base image, the other for
 * a batch of them. This fallback differs from the others here: neither method logs or builds a
 * LansatecResult; each returns null.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.service.store.param.BatchPassRuleParam;
import cn.lansatec.client.organization.service.store.param.PassRuleParam;
import cn.lansatec.client.organization.service.store.result.BatchPassRuleResult;
import cn.lansatec.client.organization.service.store.result.PassRuleResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * 远程调用电梯应用服务子客户端
 *
 */
@FeignClient(value = "${feign.elevator.name:elevator-app}", path = "/elevator",
        fallback = ElevatorAppFeignClient.ElevatorAppFeignClientFallback.class)
public interface ElevatorAppFeignClient {

    /**
     * 人像底图匹配
     * @param passRuleParam
     * @return
     */
    @PostMapping(value = "/passRule/image")
    LansatecResult<List<PassRuleResult>> passRule(PassRuleParam passRuleParam);

    /**
     * 批量人像底图匹配
     * @param batchPassRuleParam
     * @return
     */
    @PostMapping(value = "/passRule/image/list")
    LansatecResult<List<BatchPassRuleResult> > batchPassRule(BatchPassRuleParam batchPassRuleParam);

    @Component
    class ElevatorAppFeignClientFallback extends AbstractFallback implements ElevatorAppFeignClient {

        /**
         * A caller reaching the fallback gets null, not a result object, so it needs a null check
         * before reading any code or data.
         */
        @Override
        public LansatecResult<List<PassRuleResult>> passRule(PassRuleParam passRuleParam) {
            return null;
        }

        /**
         * The batch call behaves the same way on failure and returns null.
         */
        @Override
        public LansatecResult<List<BatchPassRuleResult>> batchPassRule(BatchPassRuleParam batchPassRuleParam) {
            return null;
        }
    }
}
