/*
 * Request for a similarity check between two faces, given as previously extracted feature strings.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 图片比对参数,featureA、featureB为两张人脸的特征值
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ImgCompareParam {

    private String featureA;

    private String featureB;
}
