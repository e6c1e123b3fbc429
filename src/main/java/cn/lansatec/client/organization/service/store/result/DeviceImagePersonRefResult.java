/*
 * Element of the list returned by CpDeviceImagePersonService.getImagePersonRefs.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 图库人员最近更新时间
 */
@Data
public class DeviceImagePersonRefResult {

    private String imageStoreId;

    private Long imageLastUpdateTime;
}
