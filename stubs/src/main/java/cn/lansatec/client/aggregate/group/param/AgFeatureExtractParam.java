package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's feature extraction request: the image as Base64 or as
 * a stored file url, and the engine model version.
 */
@Data
public class AgFeatureExtractParam {

    private String imageBase64;

    private String imageUrl;

    private String engineVersionModelId;
}
