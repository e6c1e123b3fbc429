package cn.lansatec.client.aggregate.group.service;

import cn.lansatec.client.aggregate.group.param.AgImageStoreAddParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreEditParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the aggregate group service that keeps the image stores.
 */
public interface AgImageStoreService {

    LansatecResult<String> add(AgImageStoreAddParam param, LansatecCallContext context);

    LansatecResult<Boolean> edit(AgImageStoreEditParam param, LansatecCallContext context);

    LansatecResult<Boolean> delete(AgImageStoreKeyParam param, LansatecCallContext context);

    LansatecResult<LansatecPageAble<AgImageStoreResult>> page(AgImageStoreQueryParam param);

    LansatecResult<List<AgImageStoreResult>> query(AgImageStoreQueryParam param);
}
