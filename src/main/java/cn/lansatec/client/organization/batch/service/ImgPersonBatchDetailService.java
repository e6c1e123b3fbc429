/*
 * Contract for the per-row results of a person batch import: page reads the rows of one batch, and
 * insertBatch stores many rows at once.
 */
package cn.lansatec.client.organization.batch.service;

import cn.lansatec.client.organization.batch.param.BatchDetailInsertBatchParam;
import cn.lansatec.client.organization.batch.param.BatchDetailQueryParam;
import cn.lansatec.client.organization.batch.result.BatchDetailResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 人员批量导入明细
 */
public interface ImgPersonBatchDetailService {

    /**
     * Returns one page of rows for the batch in param, sized by page and scoped by the caller
     * context.
     */
    LansatecResult<LansatecPageAble<BatchDetailResult>> page(BatchDetailQueryParam param, LansatecPageInfo page,
            LansatecCallContext context) throws ServiceException;

    /**
     * Saves a whole list of rows in one call and takes no call context, unlike page; each row
     * carries its own createUserId.
     */
    LansatecResult<Integer> insertBatch(List<BatchDetailInsertBatchParam> batchDetails);
}
