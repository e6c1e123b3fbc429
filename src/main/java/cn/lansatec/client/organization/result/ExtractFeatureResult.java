/*
 * Feature string plus quality scores. Split qualityScores on commas before reading the age and
 * gender indexes.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 引擎特征提取结果,qualityScores为逗号分隔的质量分,下标10为年龄,下标11为性别
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExtractFeatureResult extends PineappleBaseResult {

    private String feature;

    private String qualityScores;
}
