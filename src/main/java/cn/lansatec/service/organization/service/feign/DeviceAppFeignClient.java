/*
 * Declares three POST calls under /component/device/app on the service named by
 * feign.resource.name, which defaults to cwos-portal; they add and delete app devices. The
 * fallback returns failed LansatecResults whose messages are resolved from the MessageSource for
 * the current locale.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceAddParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceParam;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * 远程调用岗亭服务子客户端
 *
 */
@FeignClient(value = "${feign.resource.name:cwos-portal}", path = "/component/device/app",
        fallback = DeviceAppFeignClient.DeviceAppFeignClientFallback.class)
public interface DeviceAppFeignClient {

    /**
     * 新增岗亭
     * @param coreAppDeviceAddParam
     * @return
     * @throws ServiceException
     */
    @PostMapping(value = "/add")
    LansatecResult<Boolean> addAppDevice(CoreAppDeviceAddParam coreAppDeviceAddParam) throws ServiceException;

    /**
     * 删除岗亭
     * @param coreAppDeviceParam
     * @return
     * @throws ServiceException
     */
    @PostMapping(value = "/delete")
    LansatecResult<Boolean> deleteAppDevice(CoreAppDeviceParam coreAppDeviceParam) throws ServiceException;


    /**
     * 新增岗亭
     * @param businessId
     * @return
     */
    @PostMapping(value = "/addDevice")
    LansatecResult<String> addDevice(String businessId);

    /**
     * 异常处理类
     */
    @Component
    class DeviceAppFeignClientFallback extends AbstractFallback implements DeviceAppFeignClient {

        /**
         * Add failures use code 53013556, the same code as addDevice. Callers can therefore tell a
         * failed add from a failed delete, but not one add call from the other.
         */
        @Override
        public LansatecResult<Boolean> addAppDevice(CoreAppDeviceAddParam coreAppDeviceAddParam) throws ServiceException {
            logger.error("call ImageStoreSyncClient page failed");
            return LansatecResult.fail("53013556", getMessage("53013556"));
        }

        /**
         * Gives the same code and message as addAppDevice.
         */
        @Override
        public LansatecResult<String> addDevice(String businessId) {
            return LansatecResult.fail("53013556", getMessage("53013556"));
        }

        /**
         * Delete failures get their own code, 53013557, with its message from the MessageSource.
         */
        @Override
        public LansatecResult<Boolean> deleteAppDevice(CoreAppDeviceParam coreAppDeviceParam) throws ServiceException{
            logger.error("call ImageStoreSyncClient page failed");
            return LansatecResult.fail("53013557", getMessage("53013557"));
        }

    }
}
