package cn.lansatec.client.aggregate.device.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreReSyncParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreReSyncResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSyncResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the aggregate device service's bindings of devices to image stores.
 */
public interface AggDeviceImageStoreService {

    LansatecResult<List<DeviceImageStoreQueryResult>> query(DeviceImageStoreQueryParam param, LansatecCallContext context);

    LansatecResult<List<DeviceImageStoreSyncResult>> sync(DeviceImageStoreSyncParam param, LansatecCallContext context);

    LansatecResult<List<DeviceImageStoreReSyncResult>> reSync(DeviceImageStoreReSyncParam param, LansatecCallContext context);
}
