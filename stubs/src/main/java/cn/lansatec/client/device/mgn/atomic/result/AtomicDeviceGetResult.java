package cn.lansatec.client.device.mgn.atomic.result;

import lombok.Data;

/**
 * Stand-in for the device management service's device: id, device code and name.
 */
@Data
public class AtomicDeviceGetResult {

    private String id;

    private String deviceCode;

    private String deviceName;
}
