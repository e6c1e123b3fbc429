package cn.lansatec.client.device.mgn.atomic.param;

import lombok.Data;

/**
 * Stand-in for the device management service's device key.
 */
@Data
public class AtomicDeviceCommonParam {

    private String id;
}
