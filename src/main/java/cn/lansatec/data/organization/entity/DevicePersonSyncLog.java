/*
 * One person image sent to one device through one store membership, tracking pull count, outcome
 * code and message, and pull and report times.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 设备人员同步记录。status 见 SyncStatusEnum；count 为设备已拉取、尚待上报结果的次数；isDel 0-有效 1-作废（或下发的是删除）
 */
@Data
public class DevicePersonSyncLog {

    private String id;

    private String deviceId;

    private String imageStoreId;

    private String personId;

    private String groupPersonRefId;

    private String devicePersonRefId;

    private String imageId;

    private Integer status;

    private Integer count;

    private String code;

    private String errorMessage;

    private String updateInfo;

    private Integer isDel;

    private Long createTime;

    private Long lastUpdateTime;

    private Long lastPullTime;

    private Long lastReportTime;
}
