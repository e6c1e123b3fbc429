package cn.lansatec.client.aggregate.device.result;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's unbind request sent to one device.
 */
@Data
public class DeviceImageStoreReSyncResult {

    private String deviceId;

    private String imageStoreId;
}
