/*
 * Input for engine feature extraction: the Base64 image and the model version to use.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎特征提取参数,img为图片Base64
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExtractFeatureParam {

    private String img;

    private String modelVersion;
}
