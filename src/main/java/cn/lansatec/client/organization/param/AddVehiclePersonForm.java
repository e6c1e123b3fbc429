/*
 * Holds only the id of the person whose vehicles are looked up.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 人员车辆查询参数
 */
@Data
public class AddVehiclePersonForm {

    private String personId;
}
