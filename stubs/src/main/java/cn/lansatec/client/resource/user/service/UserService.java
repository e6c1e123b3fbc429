package cn.lansatec.client.resource.user.service;

import cn.lansatec.client.resource.user.param.UserGetsParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the resource service's user queries.
 */
public interface UserService {

    LansatecResult<List<UserQueryResult>> gets(UserGetsParam param, LansatecCallContext context);
}
