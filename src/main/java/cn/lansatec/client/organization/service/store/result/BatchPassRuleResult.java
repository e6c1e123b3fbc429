/*
 * Pairs one personId with its PassRuleResult list; BatchPassRuleParam supplies the persons.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 单个人员可通行的派梯区域（楼层）列表
 */
@Data
public class BatchPassRuleResult {

    private String personId;

    private List<PassRuleResult> zoneList;
}
