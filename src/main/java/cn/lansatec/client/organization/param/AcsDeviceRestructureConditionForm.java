/*
 * Filter for access control devices by business, organization, label or person.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 门禁设备条件查询参数
 */
@Data
public class AcsDeviceRestructureConditionForm {

    private String businessId;

    private String orgId;

    private String labelId;

    private String personId;
}
