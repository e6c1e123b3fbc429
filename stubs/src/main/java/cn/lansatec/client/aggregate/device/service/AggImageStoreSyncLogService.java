package cn.lansatec.client.aggregate.device.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogAddParam;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * Stand-in for the aggregate device service's image sync logs.
 */
public interface AggImageStoreSyncLogService {

    LansatecResult<Boolean> addLog(DeviceImageStoreSynLogAddParam param);
}
