/*
 * Binds one person id to a list of vehicle identifiers.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 绑定人员与车辆参数
 */
@Data
public class AddVehiclePersonParam {

    private String personId;

    private List<String> vehicleList;
}
