package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 绑定人员与车辆参数
 */
@Data
public class AddVehiclePersonParam {
}
