/*
 * Single-field, builder-enabled request asking the engine to detect faces in one image.
 */
package cn.lansatec.client.organization.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 引擎人脸检测参数,img为图片Base64
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FaceDetectParam {

    private String img;
}
