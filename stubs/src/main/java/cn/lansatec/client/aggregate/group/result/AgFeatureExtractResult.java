package cn.lansatec.client.aggregate.group.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's feature extraction result: feature, every engine
 * quality score, the first as score, age and gender.
 */
@Data
public class AgFeatureExtractResult {

    private String feature;

    private List<Double> quality;

    private Double score;

    private Integer age;

    private Integer gender;
}
