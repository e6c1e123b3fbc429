package cn.lansatec.client.aggregate.device.param;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's request that the devices bound to an image store (or
 * only deviceId) sync it; supportPersonValidDate 1 when the change is a validity change, else 0.
 */
@Data
public class DeviceImageStoreSyncParam {

    private String imageStoreId;

    private String deviceId;

    private Integer supportPersonValidDate;
}
