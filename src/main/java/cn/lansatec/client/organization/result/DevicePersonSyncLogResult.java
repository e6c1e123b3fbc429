/*
 * One row of a device's person sync log. It ties the device, image store, person and image ids to
 * a sync status, error details and three Long timestamps.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 设备人员同步记录；status 为同步状态，validStatus 为图库人员关联状态，personStatus 仅设备支持人员有效期时返回（0-有效 1-无效）
 */
@Data
public class DevicePersonSyncLogResult {

    private String deviceId;

    private String imageStoreId;

    private String imageStoreName;

    private String personId;

    private String imageId;

    private String name;

    private String picture;

    private Integer status;

    private String code;

    private String errorMessage;

    private Integer validStatus;

    /**
     * Boxed Integer, so it stays null on devices that do not support person validity.
     */
    private Integer personStatus;

    private Integer count;

    private Long lastPullTime;

    private Long lastReportTime;

    private Long lastUpdateTime;
}
