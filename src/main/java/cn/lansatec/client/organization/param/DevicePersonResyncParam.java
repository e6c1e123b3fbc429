/*
 * Lombok holder of three ids that select the scope of a device resync.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 设备重新同步参数：按设备重置其所有图库的同步记录，或按设备、图库、人员重置一条
 */
@Data
public class DevicePersonResyncParam {

    private String deviceId;

    private String imageStoreId;

    private String personId;
}
