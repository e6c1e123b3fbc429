package cn.lansatec.client.aggregate.device.result;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's image sync log of one person on a device.
 */
@Data
public class DeviceImageStoreSynLogQueryResult {

    private String id;

    private String deviceId;

    private String groupId;

    private String personId;

    private String faceId;

    private Short type;

    private Long notifyTime;

    private Long createTime;
}
