/*
 * Declares a Feign client that POSTs a PortalUserQueryParam as the JSON body to
 * /res/user/account/gets. The target service is named by feign.user.name, which defaults to
 * cwos-portal, and the call returns a list of UserQueryResult wrapped in a LansatecResult.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.service.store.param.PortalUserQueryParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 远程调用
 */
@FeignClient( name = "${feign.user.name:cwos-portal}", path = "/res/user",fallback = UserFeignClient.UserFeignClientFallback.class)
public interface UserFeignClient {

    /*
     * 查询用户信息
     */
    @PostMapping("/account/gets")
    LansatecResult<List<UserQueryResult>> query(@RequestBody PortalUserQueryParam queryParam);



    /**
     * Fallback used when the query call fails. It returns code 53013553 with a literal message
     * string rather than one looked up through getMessage.
     */
    @Component
    class UserFeignClientFallback extends AbstractFallback implements UserFeignClient {
        @Override
        public LansatecResult<List<UserQueryResult>> query(PortalUserQueryParam queryParam) {
            logger.error("call portal query user failed");
            return LansatecResult.fail("53013553", "查询用户信息失败");
        }
    }
}
