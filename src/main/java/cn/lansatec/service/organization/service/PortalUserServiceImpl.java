/*
 * Looks up portal user details for a list of user ids through the user Feign client, and never
 * lets a failed lookup reach the caller. Empty input, an exception, a null response or an
 * unsuccessful result each return a new empty list.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.service.store.param.PortalUserQueryParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.feign.UserFeignClient;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 门户用户服务
 */
@Service
public class PortalUserServiceImpl {
    private static final Logger log = LoggerFactory.getLogger(PortalUserServiceImpl.class);
    @Resource
    private UserFeignClient userFeignClient;

    /**
     * 根据用户id查询用户信息，查询失败时返回空列表
     *
     * @param userIdList 用户id列表
     * @return 用户信息列表
     */
    public List<UserQueryResult> query(List<String> userIdList) {
        // Null or empty input skips the remote call entirely.
        if(CollectionUtils.isEmpty(userIdList)){
            return new ArrayList<>();
        }

        PortalUserQueryParam userQueryParam = new PortalUserQueryParam();
        userQueryParam.setUserIds(userIdList);

        // Stays null if the remote call throws; the check below then turns that into an empty
        // list.
        LansatecResult<List<UserQueryResult>> queryResult = null;
        try {
            queryResult = userFeignClient.query(userQueryParam);
        }catch (Exception e){
            // The exception is logged with its stack trace and swallowed, so callers cannot tell a
            // failure from no matching users.
            log.error("查询用户信息失败",e);
        }

        if (queryResult == null || !queryResult.isSuccess()) {
            return new ArrayList<>();
        }

        return queryResult.getData();
    }
}
