/*
 * Input to CpDeviceImagePersonService.getImagePersonRefs, which returns a list of
 * DeviceImagePersonRefResult.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 设备图库人员最近更新查询参数；imageStoreId 不为空时只查该图库，否则查 imageStoreIds
 */
@Data
public class DeviceImagePersonRefQuery {

    private String imageStoreId;

    private List<String> imageStoreIds;

    /**
     * Starts at page 1, so a caller that sets nothing asks for the first page.
     */
    private Integer currentPage = 1;
}
