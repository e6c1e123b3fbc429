package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 按底图查询电梯通行规则参数
 */
@Data
public class AcsPassRuleImageForm {
}
