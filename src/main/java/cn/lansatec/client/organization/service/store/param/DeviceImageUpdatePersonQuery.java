/*
 * Input to both getDeviceImageUpdatePersonInfo and getDeviceUpdatePersonInfo of
 * CpDeviceImagePersonService; paging defaults to page 1 with 10 rows.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 设备增量拉取图库人员的参数：从 lastUpdateTime、sequenceId（人员ID）之后开始；supportPersonValiddate 1-设备支持人员有效期
 */
@Data
public class DeviceImageUpdatePersonQuery {

    private String deviceId;

    private String imageStoreId;

    private Long lastUpdateTime;

    /**
     * Same Long type as sequenceId and timestamp in DeviceImageUpdatePersonResult, so the values
     * from the last row can be passed back unchanged.
     */
    private Long sequenceId;

    private Integer supportPersonValiddate;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
