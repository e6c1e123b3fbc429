/*
 * One entry of BatchPassRuleParam.personList; its answer comes back under the same personId in
 * BatchPassRuleResult.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 按人员底图查询派梯通行规则的参数：人员所属组织、标签及企业
 */
@Data
public class PassRuleParam {

    private String personId;

    private List<String> includeOrganizations;

    private List<String> includeLabels;

    private String businessId;
}
