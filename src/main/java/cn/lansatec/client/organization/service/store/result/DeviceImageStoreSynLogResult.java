/*
 * Extends DeviceImageStoreSynLogQueryResult with name and imageUrl; with callSuper, equals and
 * hashCode also compare the inherited fields.
 */
package cn.lansatec.client.organization.service.store.result;

import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSynLogQueryResult;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 设备图库人员底图同步记录，带人员姓名及比对照 imageUrl
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceImageStoreSynLogResult extends DeviceImageStoreSynLogQueryResult {

    private String name;

    private String imageUrl;
}
