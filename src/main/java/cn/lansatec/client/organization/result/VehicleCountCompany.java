/*
 * Pairs a company id with its vehicle count.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 单位车辆数
 */
@Data
public class VehicleCountCompany {

    private String companyId;

    private Integer count;
}
