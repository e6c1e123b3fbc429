package cn.lansatec.client.aggregate.device.param;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's query of the bindings of devices to image stores:
 * those of an image store, of a device, or of both (each filter when set).
 */
@Data
public class DeviceImageStoreQueryParam {

    private String imageStoreId;

    private String deviceId;
}
