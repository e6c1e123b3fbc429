package cn.lansatec.client.aggregate.device.result;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's binding of a device to an image store: identifyType
 * 0 is recognition on the device.
 */
@Data
public class DeviceImageStoreQueryResult {

    private String deviceId;

    private String deviceName;

    private Integer identifyType;

    private String imageStoreId;

    private String imageStoreName;
}
