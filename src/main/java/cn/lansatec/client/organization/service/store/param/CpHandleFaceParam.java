/*
 * Input to the single-face addFace and removeFace of CpImageStoreToolService, each of which
 * returns a HandleFaceResult.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库单个人脸添加/删除参数
 */
@Data
public class CpHandleFaceParam {

    private String imageStoreId;

    private String imageId;
}
