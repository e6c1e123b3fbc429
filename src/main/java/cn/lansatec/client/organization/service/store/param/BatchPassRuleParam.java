/*
 * Bundles PassRuleParam entries in personList so one call covers many persons.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 批量按人员底图查询派梯通行规则的参数
 */
@Data
public class BatchPassRuleParam {

    private List<PassRuleParam> personList;
}
