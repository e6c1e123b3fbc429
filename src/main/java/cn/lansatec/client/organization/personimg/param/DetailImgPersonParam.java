/*
 * Identifies one person within an enterprise for the detail call.
 */
package cn.lansatec.client.organization.personimg.param;

import lombok.Data;

/**
 * 人员详情参数
 */
@Data
public class DetailImgPersonParam {

    private String businessId;

    private String id;
}
