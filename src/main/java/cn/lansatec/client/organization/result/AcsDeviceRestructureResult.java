/*
 * Lombok @Data carrier pairing an elevator zone id with its name.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 电梯分区信息
 */
@Data
public class AcsDeviceRestructureResult {

    private String zoneId;

    private String zoneName;
}
