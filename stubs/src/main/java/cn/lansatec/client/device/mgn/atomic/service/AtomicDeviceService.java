package cn.lansatec.client.device.mgn.atomic.service;

import cn.lansatec.client.device.mgn.atomic.param.AtomicDeviceCommonParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.result.CoreDeviceDetailResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * Stand-in for the device management service's device queries.
 */
public interface AtomicDeviceService {

    LansatecResult<List<AtomicDeviceGetResult>> list(CoreDeviceQueryParam param, LansatecCallContext context);

    LansatecResult<CoreDeviceDetailResult> detail(AtomicDeviceCommonParam param, LansatecCallContext context);
}
