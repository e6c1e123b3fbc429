/*
 * Pairs one area id with a list of unit ids.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 区域单位关联查询条件
 */
@Data
public class AddUnitAreaDTO {

    private String areaId;

    private List<String> unitIds;
}
