/*
 * One unit-to-zone link, with the zone name included for display.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 单位与区域关联详情
 */
@Data
public class ZoneUnitResultDTO {

    private String unitId;

    private String zoneId;

    private String zoneName;
}
