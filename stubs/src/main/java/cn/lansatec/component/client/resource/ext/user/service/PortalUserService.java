/*
 * Creates a business's accounts in one batch call.
 */
package cn.lansatec.component.client.resource.ext.user.service;

import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.component.client.resource.ext.user.param.PortalUserAccountBatchAddParam;
import cn.lansatec.component.client.resource.ext.user.result.PortalUserAccountBatchAddResult;

/**
 * Stand-in for the portal's user account service.
 */
public interface PortalUserService {

    LansatecResult<PortalUserAccountBatchAddResult> batchAdd(PortalUserAccountBatchAddParam param);
}
