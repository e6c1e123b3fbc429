/*
 * Paged filter for devices by code and name, used as the argument of devicePage.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 设备人员同步的设备分页查询参数，businessId 为空时为调用者企业
 */
@Data
public class QueryDevicePersonSyncParam {

    private String businessId;

    private String deviceCode;

    private String deviceName;

    /**
     * Defaults to page 1 with 10 rows.
     */
    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
