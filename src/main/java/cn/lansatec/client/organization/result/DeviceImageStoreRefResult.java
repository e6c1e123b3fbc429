/*
 * Bundles one device record with the image stores linked to it. It reuses result types from the
 * device management and aggregate packages.
 */
package cn.lansatec.client.organization.result;

import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;

import java.util.List;

import lombok.Data;

/**
 * 设备及其关联的图库
 */
@Data
public class DeviceImageStoreRefResult {

    private AtomicDeviceGetResult device;

    private List<DeviceImageStoreQueryResult> imageStoreList;
}
