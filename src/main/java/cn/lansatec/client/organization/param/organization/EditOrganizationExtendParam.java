/*
 * Nested in EditOrganizationParam.extend, it holds four Integer counts and a list of detail rows.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 单位扩展信息：车位数、员工数、员工车辆数、单位车辆数及明细
 */
@Data
public class EditOrganizationExtendParam {

    private Integer carportNum;

    private Integer employeeNumber;

    private Integer employeeCarNumber;

    private Integer orgCarNumber;

    private List<EditOrganizationExtendDetailParam> detail;
}
