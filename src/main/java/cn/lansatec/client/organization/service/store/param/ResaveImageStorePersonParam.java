/*
 * Shared input of CpImageStorePersonService.reSaveToRepo and batchDelete, both of which return a
 * Boolean result.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 图库图片重新入库或批量删除参数
 */
@Data
public class ResaveImageStorePersonParam {

    private String imageStoreId;

    private List<String> imageIds;
}
