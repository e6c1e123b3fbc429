package cn.lansatec.client.device.mgn.atomic.param;

import lombok.Data;

/**
 * Stand-in for the device management service's application-device link: to unbind the device.
 */
@Data
public class CoreAppDeviceParam {

    private String applicationId;

    private String deviceId;
}
