/*
 * Filter passed to ImgPersonBatchService.page when listing import records.
 */
package cn.lansatec.client.organization.batch.param;

import lombok.Data;

/**
 * 批量导入记录查询条件，businessId 为空时为调用者企业
 */
@Data
public class BatchImportQueryParam {

    private String businessId;
}
