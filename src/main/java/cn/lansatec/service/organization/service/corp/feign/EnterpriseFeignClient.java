/*
 * Declares HTTP calls to the enterprise endpoints under /portal/enterprise of the service named by
 * feign.resource.name, which defaults to cwos-portal. When a call fails, Spring Cloud uses the
 * nested fallback bean. That bean logs the failure and returns a failed LansatecResult with code
 * 53016000 and its localized message instead of throwing. Callers must therefore check the result
 * code.
 */
package cn.lansatec.service.organization.service.corp.feign;

import cn.lansatec.client.organization.param.corp.EnterpriseInfoQueryParam;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.component.client.resource.ext.enterprise.param.EnterpriseBasicParam;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseDetailResult;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseInfoResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * 企业FeignClient
 *
 */
@FeignClient(value = "${feign.resource.name:cwos-portal}", path = "/portal/enterprise",
        fallback = EnterpriseFeignClient.EnterpriseFeignClientFallback.class)
public interface EnterpriseFeignClient {

    /**
     * 根据id查询企业详情
     *
     * @param param
     * @return 根据条件查询
     * @throws ServiceException
     */
    @PostMapping(value = "/detail")
    LansatecResult<EnterpriseDetailResult> detail(EnterpriseBasicParam param) throws ServiceException;


    /**
     * 根据条件查询企业信息
     *
     * @param param
     * @return 根据条件查询
     * @throws ServiceException
     */
    @PostMapping(value = "/query")
    LansatecResult<List<EnterpriseInfoResult>> query(EnterpriseInfoQueryParam param) throws ServiceException;


    /**
     * 异常处理类
     */
    @Component
    class EnterpriseFeignClientFallback extends AbstractFallback implements EnterpriseFeignClient {

        /**
         * UnitInfoInitServiceImpl.init keeps retrying while it gets this failure code, then throws
         * once its retries run out.
         */
        @Override
        public LansatecResult<EnterpriseDetailResult> detail(EnterpriseBasicParam param) throws ServiceException {
            logger.error("call EnterpriseFeignClient detail failed");
            return LansatecResult.fail("53016000", getMessage("53016000"));
        }

        /**
         * Returns the same code and message as detail, so callers cannot tell which call failed
         * from the code alone.
         */
        @Override
        public LansatecResult<List<EnterpriseInfoResult>> query(EnterpriseInfoQueryParam param) throws ServiceException {
            logger.error("call EnterpriseFeignClient query failed");
            return LansatecResult.fail("53016000", getMessage("53016000"));
        }
    }


}
