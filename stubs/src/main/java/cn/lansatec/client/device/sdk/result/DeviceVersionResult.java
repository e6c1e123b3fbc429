package cn.lansatec.client.device.sdk.result;

import lombok.Data;

/**
 * Stand-in for the device SDK service's device version: the ability its firmware supports
 * (e.g. PERSON_VALIDDATE), or none.
 */
@Data
public class DeviceVersionResult {

    private String deviceCode;

    private String supportAbility;
}
