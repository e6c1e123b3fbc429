package cn.lansatec.client.aggregate.device.result;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's sync request sent to one device.
 */
@Data
public class DeviceImageStoreSyncResult {

    private String deviceId;

    private String imageStoreId;
}
