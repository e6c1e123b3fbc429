/*
 * Contract for reading and repeating the sync of people to devices. devicePage pages devices, and
 * deviceImageStoreMap turns a list of those devices into a String-keyed map of
 * DeviceImageStoreRefResult. deviceSyncList takes device ids together with that map and returns
 * DevicePersonSyncResult rows, while imageStoreSyncList does the same for one device's image
 * stores from a map of DeviceImageStoreQueryResult. page and logPage page sync logs, the two
 * resync calls return a boolean, and personGroupRelations maps image ids to
 * PersonGroupRelationsResult rows.
 */
package cn.lansatec.client.organization.personimg.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogQueryParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSynLogQueryResult;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.organization.param.DevicePersonResyncParam;
import cn.lansatec.client.organization.param.PersonGroupRelationsRequestParam;
import cn.lansatec.client.organization.param.QueryDevicePersonSyncLogParam;
import cn.lansatec.client.organization.param.QueryDevicePersonSyncParam;
import cn.lansatec.client.organization.result.DeviceImageStoreRefResult;
import cn.lansatec.client.organization.result.DevicePersonSyncDetailResult;
import cn.lansatec.client.organization.result.DevicePersonSyncLogResult;
import cn.lansatec.client.organization.result.DevicePersonSyncResult;
import cn.lansatec.client.organization.result.PersonGroupRelationsResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;
import java.util.Map;

/**
 * 设备中人员同步状态
 */
public interface DevicePersonSyncService {

    /**
     * Takes the aggregate DeviceImageStoreSynLogQueryParam, while logPage takes
     * QueryDevicePersonSyncLogParam with its defaults of page 1 and 10 rows.
     */
    LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> page(DeviceImageStoreSynLogQueryParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<LansatecPageAble<AtomicDeviceGetResult>> devicePage(QueryDevicePersonSyncParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<List<DeviceImageStoreQueryResult>> deviceImageStoreList(String deviceId, LansatecCallContext context) throws ServiceException;

    /**
     * The returned map matches the second parameter of deviceSyncList, so its output can be passed
     * straight on.
     */
    Map<String, DeviceImageStoreRefResult> deviceImageStoreMap(List<AtomicDeviceGetResult> deviceList) throws ServiceException;

    List<DevicePersonSyncResult> deviceSyncList(List<String> deviceIds, Map<String, DeviceImageStoreRefResult> deviceStoreMap)
            throws ServiceException;

    List<DevicePersonSyncDetailResult> imageStoreSyncList(String deviceId, List<String> imageStoreIds,
            Map<String, DeviceImageStoreQueryResult> imageStoreMap) throws ServiceException;

    LansatecResult<LansatecPageAble<DevicePersonSyncLogResult>> logPage(QueryDevicePersonSyncLogParam param, LansatecCallContext context)
            throws ServiceException;

    /**
     * Only deviceResync takes a call context; devicePersonResync takes the same param without one,
     * and neither declares ServiceException.
     */
    boolean deviceResync(DevicePersonResyncParam param, LansatecCallContext context);

    boolean devicePersonResync(DevicePersonResyncParam param);

    List<PersonGroupRelationsResult> personGroupRelations(PersonGroupRelationsRequestParam param);
}
