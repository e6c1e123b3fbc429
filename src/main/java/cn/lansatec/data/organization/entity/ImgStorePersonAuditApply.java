/*
 * Audit decision row; the all-args constructor follows field order, so reordering fields changes
 * its parameters.
 */
package cn.lansatec.data.organization.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 人员审核结果：审核状态及审核时间、审核人
 */
@Data
@AllArgsConstructor
public class ImgStorePersonAuditApply {

    private String id;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    private Short auditStatus;
}
