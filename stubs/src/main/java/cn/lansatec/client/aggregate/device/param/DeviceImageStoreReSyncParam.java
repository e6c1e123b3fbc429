package cn.lansatec.client.aggregate.device.param;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's request that a device drop one image store it no
 * longer holds (incremental unbind).
 */
@Data
public class DeviceImageStoreReSyncParam {

    private String deviceId;

    private String imageStoreId;
}
