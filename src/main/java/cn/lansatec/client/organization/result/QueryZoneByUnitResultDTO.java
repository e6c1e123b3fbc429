/*
 * Wraps only the list of zone ids linked to a unit.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;

/**
 * 单位所在区域
 */
@Data
public class QueryZoneByUnitResultDTO {

    private List<String> zoneIdList;
}
