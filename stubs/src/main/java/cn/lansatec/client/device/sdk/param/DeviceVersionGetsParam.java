package cn.lansatec.client.device.sdk.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device SDK service's query of device versions by device code.
 */
@Data
public class DeviceVersionGetsParam {

    private List<String> deviceCodes;
}
