/*
 * Serves devices that pull image store data: one call returns store update times as a plain list,
 * and three paged calls return changed person or feature rows. Each method takes a
 * LansatecCallContext, wraps its output in LansatecResult and declares ServiceException.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.organization.service.store.param.DeviceImagePersonRefQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdateFeatureQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdatePersonQuery;
import cn.lansatec.client.organization.service.store.result.DeviceImagePersonRefResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdateFeautreResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdatePersonResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 设备拉取的图库人员信息：图库最近更新、增量人员、增量特征
 */
public interface CpDeviceImagePersonService {

    /**
     * Returns a plain list, not a page, even though the query carries currentPage.
     */
    LansatecResult<List<DeviceImagePersonRefResult>> getImagePersonRefs(DeviceImagePersonRefQuery queryParam, LansatecCallContext context)
            throws ServiceException;

    /**
     * Takes the same query and returns the same page type as getDeviceUpdatePersonInfo, so the two
     * can only be told apart by name at the type level.
     */
    LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> getDeviceImageUpdatePersonInfo(DeviceImageUpdatePersonQuery query,
            LansatecCallContext context) throws ServiceException;

    LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> getDeviceUpdatePersonInfo(DeviceImageUpdatePersonQuery query,
            LansatecCallContext context) throws ServiceException;

    /**
     * Returns feature rows instead of person rows; its query has no deviceId or
     * supportPersonValiddate.
     */
    LansatecResult<LansatecPageAble<DeviceImageUpdateFeautreResult>> getDeviceImageUpdateFeatureInfo(DeviceImageUpdateFeatureQuery query,
            LansatecCallContext context) throws ServiceException;
}
