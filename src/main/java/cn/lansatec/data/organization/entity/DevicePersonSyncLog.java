package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 设备人员同步记录
 */
@Data
public class DevicePersonSyncLog {

    private Integer status;

    private String code;

    private String errorMessage;

    private String updateInfo;

    private Long lastUpdateTime;
}
