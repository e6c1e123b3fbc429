package cn.lansatec.client.aggregate.device.param;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's query of the persons' image sync logs of a device
 * and image store (group), each filter when set; currentPage (from 1) and rowsOfPage page the result.
 */
@Data
public class DeviceImageStoreSynLogQueryParam {

    private String deviceId;

    private String groupId;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
