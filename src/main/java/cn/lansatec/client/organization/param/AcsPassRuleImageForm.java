/*
 * Looks up elevator pass rules for one person through that person's organization and label id
 * lists.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 按底图查询电梯通行规则参数
 */
@Data
public class AcsPassRuleImageForm {

    private String personId;

    private List<String> includeOrganizations;

    private List<String> includeLabels;

    private String businessId;
}
