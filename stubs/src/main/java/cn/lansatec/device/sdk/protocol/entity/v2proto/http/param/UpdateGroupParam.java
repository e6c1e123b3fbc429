package cn.lansatec.device.sdk.protocol.entity.v2proto.http.param;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: a device's request for the image stores (groups)
 * it holds; deviceId is the device code.
 */
@Data
public class UpdateGroupParam {

    private String deviceId;
}
