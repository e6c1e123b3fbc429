/*
 * Carries a single unitId and a unitIds list for zone lookup by unit.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 按单位查询区域参数
 */
@Data
public class QueryZoneUnitParam {

    private String unitId;

    private List<String> unitIds;
}
