/*
 * Element of ImageStoreDetailResult.devices, holding the id, code and name of one device.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 图库关联的设备
 */
@Data
public class DeviceInfoResult {

    private String deviceId;

    private String deviceCode;

    private String deviceName;

    private Integer identifyType;
}
