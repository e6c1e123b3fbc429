/*
 * Paged filter for one device's person sync records, used as the argument of logPage.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 设备人员同步记录分页查询参数；imageStoreId、name（人员姓名，模糊）、status（同步状态）为可选筛选条件
 */
@Data
public class QueryDevicePersonSyncLogParam {

    private String deviceId;

    private String imageStoreId;

    private String name;

    private Integer status;

    /**
     * Paging defaults to page 1 with 10 rows when the caller sets nothing.
     */
    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
