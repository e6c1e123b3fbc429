/*
 * Extension row keyed to one organization and enterprise, holding carport, employee, employee car
 * and organization car counts as nullable Integers.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 单位扩展信息：车位数、员工数及车辆数
 */
@Data
public class OrganizationExtendDTO {

    private String id;

    private String organizationId;

    private String businessId;

    private Integer carportNum;

    private Integer employeeNumber;

    private Integer employeeCarNumber;

    private Integer orgCarNumber;

    private Long createTime;
}
