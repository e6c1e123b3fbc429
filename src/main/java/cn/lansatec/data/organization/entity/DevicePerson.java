/*
 * Per-device person row recording the type last pulled and when it was created and updated.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 设备人员，type 为设备最近拉取到的人员类型（0-正常 1-删除）
 */
@Data
public class DevicePerson {

    private String id;

    private String deviceId;

    private String personId;

    private Integer type;

    private Long createTime;

    private Long lastUpdateTime;
}
