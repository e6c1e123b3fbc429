package cn.lansatec.client.aggregate.group.service;

import cn.lansatec.client.aggregate.group.param.AgImageFeatureQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageFeatureResult;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * Stand-in for the aggregate group service's features of the images in face groups.
 */
public interface AgImageFeatureService {

    LansatecResult<AgImageFeatureResult> query(AgImageFeatureQueryParam param);
}
