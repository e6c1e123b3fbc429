/*
 * Input to CpImageStoreToolService.batchAddFace, batchRemoveFace and the list overload of addFace.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 图库批量人脸添加/删除参数
 */
@Data
public class CpBatchHandleFaceParam {

    private String imageStoreId;

    private List<String> imageIds;
}
