/*
 * Input to CpImageStoreToolService.faceDetect, which returns a FaceDetectResult.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 人脸检测参数，优先使用 imageBase64，为空时下载 imageUrl
 */
@Data
public class CpFaceDetectParam {

    private String imageBase64;

    private String imageUrl;
}
