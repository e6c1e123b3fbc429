/*
 * Element of BatchPassRuleResult.zoneList, an id and display name pair.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 人员可通行的派梯区域（楼层）
 */
@Data
public class PassRuleResult {

    private String zoneId;

    private String zoneName;
}
