/*
 * Input to CpImageStoreToolService.searchFace and batchSearchFace.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库人脸查询参数，imageIds 为逗号分隔的图片id
 */
@Data
public class CpSearchFaceParam {

    private String imageStoreId;

    private String imageIds;
}
