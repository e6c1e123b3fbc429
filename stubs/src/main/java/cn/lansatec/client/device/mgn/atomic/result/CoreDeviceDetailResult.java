package cn.lansatec.client.device.mgn.atomic.result;

import lombok.Data;

/**
 * Stand-in for the device management service's device detail: identifyType 0 is recognition on the
 * device; supportMultiPersonGroup 1 when the device holds several image stores at once.
 */
@Data
public class CoreDeviceDetailResult {

    private String id;

    private String deviceCode;

    private Short identifyType;

    private Short supportMultiPersonGroup;
}
