package cn.lansatec.client.aggregate.device.param;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's query of the devices bound to an image store.
 */
@Data
public class DeviceImageStoreQueryParam {

    private String imageStoreId;
}
