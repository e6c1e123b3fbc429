/*
 * Paging filter for one device's sync records.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 设备人员同步记录分页条件：设备在这些图库中最后更新不早于 lastUpdateTime 的记录；imageStoreId、name（模糊）、
 * status 为可选筛选；supportValidDate 为 false 时只含有效期内的图库人员
 */
@Data
public class DevicePersonSyncLogQueryDTO {

    private String deviceId;

    private List<String> imageStoreIds;

    private String imageStoreId;

    private String name;

    private Integer status;

    private Long lastUpdateTime;

    /**
     * Primitive, so it defaults to false, which limits results to store members within their
     * validity period unless set.
     */
    private boolean supportValidDate;
}
