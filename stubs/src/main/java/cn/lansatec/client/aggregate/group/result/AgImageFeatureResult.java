package cn.lansatec.client.aggregate.group.result;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's feature of an image (Base64, as the engine made it).
 */
@Data
public class AgImageFeatureResult {

    private String imageId;

    private String feature;
}
