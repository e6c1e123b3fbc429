package cn.lansatec.client.device.mgn.atomic.result;

import lombok.Data;

/**
 * Stand-in for the device management service's device: id, device code and name, the code of its
 * parent device (a child device has one), its type name, and supportMultiPersonGroup 1 when it
 * holds several image stores at once.
 */
@Data
public class AtomicDeviceGetResult {

    private String id;

    private String deviceCode;

    private String deviceName;

    private String parentCode;

    private String deviceTypeName;

    private Short supportMultiPersonGroup;
}
