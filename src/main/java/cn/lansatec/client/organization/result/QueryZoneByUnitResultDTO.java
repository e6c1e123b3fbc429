package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 单位所在区域
 */
@Data
public class QueryZoneByUnitResultDTO {
}
