package cn.lansatec.client.aggregate.group.service;

import cn.lansatec.client.aggregate.group.param.AgImageKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageUploadParam;
import cn.lansatec.client.aggregate.group.result.AgImageUploadResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * Stand-in for the aggregate group service that keeps the images.
 */
public interface AgImageService {

    LansatecResult<AgImageUploadResult> uploadImage(AgImageUploadParam param, LansatecCallContext context);

    LansatecResult<Boolean> deleteImage(AgImageKeyParam param, LansatecCallContext context);
}
