/*
 * Combines selectors with result fields. The selectors are a device id and single or list forms
 * for membership, store and person. The result fields are status, code, errorMessage, updateInfo,
 * isDel and two timestamps.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 按图库人员关联或按设备、图库、人员查询及更新设备人员同步记录
 */
@Data
public class DevicePersonSyncLogDTO {

    private String deviceId;

    private String groupPersonRefId;

    private List<String> groupPersonRefIds;

    private String imageStoreId;

    private List<String> imageStoreIds;

    private String personId;

    private List<String> personIds;

    private Integer status;

    private String code;

    private String errorMessage;

    private String updateInfo;

    private Integer isDel;

    private Long lastUpdateTime;

    private Long lastReportTime;
}
