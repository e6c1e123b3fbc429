/*
 * Name and online status text of one access control device.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 门禁设备信息；deviceOnlineStatus 为 2 表示在线
 */
@Data
public class AcsDeviceNewResult {

    private String deviceName;

    private String deviceOnlineStatus;
}
