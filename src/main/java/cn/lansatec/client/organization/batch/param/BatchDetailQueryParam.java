/*
 * Filter for ImgPersonBatchDetailService.page that selects the detail rows of one import batch.
 */
package cn.lansatec.client.organization.batch.param;

import lombok.Data;

/**
 * 批量导入明细查询条件：批次 id
 */
@Data
public class BatchDetailQueryParam {

    private String batchId;
}
