package cn.lansatec.client.aggregate.application.service;

import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreAddParam;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreDeleteParam;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreQueryParam;
import cn.lansatec.client.aggregate.application.result.ApplicationImageStoreQueryResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the aggregate application service's links of applications to image stores. add
 * throws DuplicateKeyException when the link exists.
 */
public interface ApplicationImageStoreService {

    LansatecResult<Boolean> add(ApplicationImageStoreAddParam param, LansatecCallContext context);

    LansatecResult<Boolean> delete(ApplicationImageStoreDeleteParam param, LansatecCallContext context);

    LansatecResult<List<ApplicationImageStoreQueryResult>> query(ApplicationImageStoreQueryParam param, LansatecCallContext context);
}
