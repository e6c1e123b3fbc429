/*
 * Filter for elevator zones by business, organization and label ids.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 电梯分区条件查询参数
 */
@Data
public class AcsRestructureQueryForm {

    private String businessId;

    private String orgId;

    private String labelId;
}
