/*
 * Carries one zone's id and name, and Lombok @Data supplies the accessors, equals and toString.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 按底图查询的电梯通行规则
 */
@Data
public class AcsPassRuleImageResultDto {

    private String zoneId;

    private String zoneName;
}
