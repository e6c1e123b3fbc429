/*
 * Per image store breakdown of a device's sync counts. The boxed Integer counts stay null when
 * unset.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 设备单个图库的人员同步统计：validCount 为有效期内的人员数，failureCount 为同步失败数
 */
@Data
public class DevicePersonSyncDetailResult {

    private String imageStoreId;

    private String imageStoreName;

    private Integer validCount;

    private Integer failureCount;
}
