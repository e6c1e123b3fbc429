package cn.lansatec.client.device.sdk.service;

import cn.lansatec.client.device.sdk.param.DeviceVersionGetsParam;
import cn.lansatec.client.device.sdk.result.DeviceVersionResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the device SDK service's device versions.
 */
public interface DeviceVersionService {

    LansatecResult<List<DeviceVersionResult>> gets(DeviceVersionGetsParam param, LansatecCallContext context);
}
