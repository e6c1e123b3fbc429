package cn.lansatec.client.resource.application.service;

import cn.lansatec.client.resource.application.param.ApplicationBasicParam;
import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the resource service's application queries.
 */
public interface ApplicationService {

    LansatecResult<List<ApplicationResult>> gets(ApplicationBasicParam param);

    LansatecResult<List<ApplicationResult>> query(ApplicationQueryParam param);
}
