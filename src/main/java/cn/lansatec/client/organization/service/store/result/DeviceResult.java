/*
 * Element of PersonRegistryResult.deviceList, holding the code and name of one device.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 人员注册设备
 */
@Data
public class DeviceResult {

    private String deviceCode;

    private String deviceName;
}
