/*
 * One area id with the number of units under it.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 区域下的单位数
 */
@Data
public class UnitCountDTO {

    private String id;

    private Integer count;
}
