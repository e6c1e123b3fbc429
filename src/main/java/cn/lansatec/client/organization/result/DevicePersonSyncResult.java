/*
 * Per-device sync totals identified by device id, code and name. DevicePersonSyncDetailResult
 * gives the same counts per image store.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 设备人员同步统计：validCount 为设备关联图库中有效期内的人员数，failureCount 为同步失败数
 */
@Data
public class DevicePersonSyncResult {

    private String deviceId;

    private String deviceCode;

    private String deviceName;

    private Integer validCount;

    private Integer failureCount;
}
