/*
 * Handlers for device pull requests under the device SDK's v2 HTTP protocol. Each of the four
 * methods takes one Update*Param sent by the device and returns the matching Update*Result inside
 * a LansatecResult, declaring ServiceException.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdateFeatureParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdateGroupParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdatePersonParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdatePictureParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdateFeatureResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdateGroupResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdatePersonResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdatePictureResult;

/**
 * 设备拉取图库、特征、图片及人员的请求处理
 */
public interface CpOrgDevieKitService {

    /**
     * Group request. The param and result classes come from the device SDK, so their fields are
     * set by that protocol and not by this module.
     */
    LansatecResult<UpdateGroupResult> onUpdateGroupRequest(UpdateGroupParam updateGroupParam, LansatecCallContext lansatecCallContext)
            throws ServiceException;

    LansatecResult<UpdateFeatureResult> onUpdateFeatureRequest(UpdateFeatureParam updateFeatureParam, LansatecCallContext lansatecCallContext)
            throws ServiceException;

    /**
     * Picture request, answered separately from the feature request with its own
     * UpdatePictureResult type.
     */
    LansatecResult<UpdatePictureResult> onUpdatePictureRequest(UpdatePictureParam updatePictureParam, LansatecCallContext lansatecCallContext)
            throws ServiceException;

    LansatecResult<UpdatePersonResult> onUpdatePersonRequest(UpdatePersonParam updatePersonParam, LansatecCallContext lansatecCallContext)
            throws ServiceException;
}
