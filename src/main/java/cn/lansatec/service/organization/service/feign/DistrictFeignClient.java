/*
 * Declares one POST under /component/device/district on the service named by feign.resource.name,
 * which defaults to cwos-portal; it sends a query as JSON and returns the district trees. On
 * failure, the fallback logs the method and returns code 53014600 with its message looked up in
 * the current locale.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.device.mgn.atomic.param.CoreDistrictQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.CoreDistrictTreeResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 远程调用区域服务子客户端
 *
 */
@FeignClient(value = "${feign.resource.name:cwos-portal}", path = "/component/device/district",
        fallback = DistrictFeignClient.DistrictFeignClientFallback.class)
public interface DistrictFeignClient {

    /**
     * 查询所有树
     * @param coreDistrictQueryParam
     * @return
     */
    @PostMapping(value = "/get/alltree")
    LansatecResult<List<CoreDistrictTreeResult>> getAllTree(@RequestBody CoreDistrictQueryParam coreDistrictQueryParam);


    /**
     * 异常处理类
     */
    @Component
    class DistrictFeignClientFallback extends AbstractFallback implements DistrictFeignClient {


        /**
         * Callers whose call fails receive this failed LansatecResult rather than an exception, so
         * they must check its code before using the trees.
         */
        @Override
        public LansatecResult<List<CoreDistrictTreeResult>> getAllTree(CoreDistrictQueryParam coreDistrictQueryParam) {
            logger.error("call DistrictFeignClient getAllTree failed");
            return LansatecResult.fail("53014600", getMessage("53014600"));
        }
    }
}
