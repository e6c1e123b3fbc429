/*
 * Declares one POST to /core/imagestore/sync/log/page on the service named by feign.resource.name,
 * which defaults to cwos-portal. It sends the query as JSON and returns a page of base-image sync
 * log entries. When the call fails, the fallback logs it and returns code 53013549 with its
 * localized message.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogQueryParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSynLogQueryResult;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 底图信息 feign client
 */
@FeignClient(value = "${feign.resource.name:cwos-portal}", path = "/core/imagestore/sync",
        fallback = ImageStoreSyncClient.ImageStoreSyncClientFallback.class)
public interface ImageStoreSyncClient {

    /**
     * 查询同步失败的底图日志
     * @param param
     * @return
     */
    @PostMapping(value = "/log/page")
    LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> page(@RequestBody DeviceImageStoreSynLogQueryParam param);



    /**
     * 异常处理类
     */
    @Component
    class ImageStoreSyncClientFallback extends AbstractFallback implements ImageStoreSyncClient {
        /**
         * The failed result takes the place of the page, so a caller must check the result code
         * before reading any page data.
         */
        @Override
        public LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> page(DeviceImageStoreSynLogQueryParam param){
            logger.error("call ImageStoreSyncClient page failed");
            return LansatecResult.fail("53013549", getMessage("53013549"));
        }
    }

}
