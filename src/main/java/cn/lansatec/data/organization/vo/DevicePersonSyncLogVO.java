/*
 * Value object for device-person sync rows, store counts and store membership. Lombok @Data
 * generates its accessors, and any field a given query does not fill stays null.
 */
package cn.lansatec.data.organization.vo;

import lombok.Data;

/**
 * 设备人员同步记录行（带人员姓名、比对照及图库人员关联状态 validStatus），也用作按设备、图库统计的条数（count）
 * 及人员所在图库的行
 */
@Data
public class DevicePersonSyncLogVO {

    private String deviceId;

    private String imageStoreId;

    private String personId;

    private String imageId;

    private String name;

    private String picture;

    private Integer status;

    private String code;

    private String errorMessage;

    private Integer validStatus;

    private Integer count;

    private Long lastPullTime;

    private Long lastReportTime;

    private Long lastUpdateTime;
}
