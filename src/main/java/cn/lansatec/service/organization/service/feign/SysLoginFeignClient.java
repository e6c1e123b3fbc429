/*
 * Declares a Feign client whose add method POSTs a SysLogAddParam to /sysLog/add on the service
 * named by feign.resource.name, which defaults to cwos-portal.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.log.param.SysLogAddParam;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;

@FeignClient(name = "${feign.resource.name:cwos-portal}", path = "/sysLog",fallback = SysLoginFeignClient.SysLogFeignClientFallback.class)
public interface SysLoginFeignClient {

   /**
     * 远程调用日志增加接口
     */
    @PostMapping("/add")
    LansatecResult<Boolean> add(SysLogAddParam sysLoginParam) throws ServiceException;


    /**
     * Fallback bean used when the add call fails. It returns code 53017001 with the message looked
     * up for that code, so a failed log write reaches the caller as a failed result rather than an
     * exception.
     */
    @Component
    class SysLogFeignClientFallback extends AbstractFallback implements SysLoginFeignClient {

        @Override
        public LansatecResult<Boolean> add(SysLogAddParam sysLoginParam) throws ServiceException {
            logger.error("call SysLoginFeignClient page failed");
            return LansatecResult.fail("53017001",
                    getMessage("53017001"));
        }
    }
}
