package cn.lansatec.client.aggregate.group.service;

import cn.lansatec.client.aggregate.group.param.AgImageStoreImageSyncParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreImageUpdateParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreImageResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the aggregate group service's images of the image stores.
 */
public interface AgImageStoreImageService {

    LansatecResult<List<AgImageStoreImageResult>> sync(AgImageStoreImageSyncParam param);

    LansatecResult<Boolean> update(AgImageStoreImageUpdateParam param, LansatecCallContext context);
}
