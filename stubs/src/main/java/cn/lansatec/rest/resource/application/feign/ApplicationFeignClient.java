/*
 * Queries applications by parameter, returning a wrapped list.
 */
package cn.lansatec.rest.resource.application.feign;

import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the resource service's application client.
 */
public interface ApplicationFeignClient {

    LansatecResult<List<ApplicationResult>> query(ApplicationQueryParam param);
}
