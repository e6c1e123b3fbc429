/*
 * Contract for person batch import. insert submits an import, and page lists import records.
 * handlerBatchPersonImport writes one chunk of parsed rows, where each row is a list of cell
 * strings.
 */
package cn.lansatec.client.organization.batch.service;

import cn.lansatec.client.organization.batch.param.BatchImportQueryParam;
import cn.lansatec.client.organization.batch.result.BatchImportQueryResult;
import cn.lansatec.client.organization.personimg.param.BatchImportParam;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 人员批量导入：提交导入文件、查询导入记录，及导入任务写入一批人员数据
 */
public interface ImgPersonBatchService {

    /**
     * 导入一批行数据，context 为导入任务的上下文，filePath 为图片所在目录
     */
    <T> void handlerBatchPersonImport(List<List<String>> batchRecordList, T context, String filePath);

    /**
     * Submits the import described by BatchImportParam for the calling context, and may throw
     * ServiceException.
     */
    LansatecResult<Boolean> insert(BatchImportParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Returns one page of BatchImportQueryResult records matching param.
     */
    LansatecResult<LansatecPageAble<BatchImportQueryResult>> page(BatchImportQueryParam param, LansatecPageInfo page,
            LansatecCallContext context) throws ServiceException;
}
