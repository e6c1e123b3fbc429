/*
 * One bind or unbind event between a device and an image store, with notification status and
 * timestamps.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 设备图库变更记录。type 1-绑定 2-解绑；status 0-尚未通知设备解绑 1-已通知；finishPullTime 为解绑后设备拉取完成的时间
 */
@Data
public class DeviceImageStore {

    private String id;

    private String deviceId;

    private String imageStoreId;

    private Integer type;

    private Integer status;

    private Long finishPullTime;

    private Long createTime;

    private Long lastUpdateTime;
}
