/*
 * Input to CpDeviceImagePersonService.getDeviceImageUpdateFeatureInfo; paging defaults to page 1
 * with 10 rows.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 设备增量拉取图库特征的参数：从 lastUpdateTime、sequenceId（人员ID）之后开始
 */
@Data
public class DeviceImageUpdateFeatureQuery {

    private String imageStoreId;

    private Long lastUpdateTime;

    private Long sequenceId;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
