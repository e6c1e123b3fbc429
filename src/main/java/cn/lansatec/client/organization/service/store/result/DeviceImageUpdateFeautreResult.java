/*
 * Row in the page returned by getDeviceImageUpdateFeatureInfo; sequenceId and timestamp use the
 * same Long type as sequenceId and lastUpdateTime in the query.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 设备拉取的图库特征；type 0-正常 1-删除，sequenceId 为人员ID，timestamp 为图库人员关联更新时间
 */
@Data
public class DeviceImageUpdateFeautreResult {

    private String faceId;

    private String feature;

    private Long sequenceId;

    private Long timestamp;

    private Integer type;
}
