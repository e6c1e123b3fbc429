package cn.lansatec.device.sdk.protocol.entity.v2proto.http.param;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: a device's request for the persons of one image
 * store (groupId) changed after lastUpdateTime and, at that time, after sequenceId (a person id);
 * deviceId is the device code, supportPersonValiddate 1 when the device handles validity dates.
 */
@Data
public class UpdatePersonParam {

    private String deviceId;

    private String groupId;

    private Long lastUpdateTime;

    private Long sequenceId;

    private Integer pageSize;

    private Integer supportPersonValiddate;
}
