package cn.lansatec.client.device.mgn.atomic.param;

import lombok.Data;

/**
 * Stand-in for the device management service's request to bind a device to an application.
 */
@Data
public class CoreAppDeviceAddParam {

    private String applicationId;

    private String deviceId;
}
