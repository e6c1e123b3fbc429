/*
 * Serves paged queries and batch inserts of import batch detail records. page copies the query
 * param into a BatchDetail filter, lets PageHelper paginate the mapper's select, and copies the
 * page rows into BatchDetailResult objects. insertBatch copies the params into entities and
 * inserts them in a single mapper call.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.batch.param.BatchDetailInsertBatchParam;
import cn.lansatec.client.organization.batch.param.BatchDetailQueryParam;
import cn.lansatec.client.organization.batch.result.BatchDetailResult;
import cn.lansatec.client.organization.batch.service.ImgPersonBatchDetailService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.entity.BatchDetail;
import cn.lansatec.data.organization.mapper.ImgPersonBatchDetailMapper;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ImgPersonBatchDetailServiceImpl implements ImgPersonBatchDetailService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private ImgPersonBatchDetailMapper imgPersonBatchDetailMapper;


    @Override
    public LansatecResult<LansatecPageAble<BatchDetailResult>> page(BatchDetailQueryParam param, LansatecPageInfo page, LansatecCallContext context) throws ServiceException {
        BatchDetail batchDetail = BeanCopyUtils.copyProperties(param,new BatchDetail());
        Page<BatchDetail> result;
        LansatecPageAble<BatchDetail> pageAble=null;
        try{
            // startPage must come immediately before the mapper select, because PageHelper limits
            // the next query on the current thread; this is what lets the return value be cast to
            // Page and carry the total row count.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            result = (Page<BatchDetail>) imgPersonBatchDetailMapper.page(batchDetail);
            pageAble = new LansatecPageAble<>(result.getResult(), page, result.getTotal());
        }catch (Exception e){
            logger.error("导入详情查询失败，原因：",e);
            throw new ServiceException(e);
        }
        List<BatchDetailResult> resultList = BeanCopyUtils.copy(pageAble.getDatas(),BatchDetailResult.class);
        // The result reuses the caller's page info and the queried total; for example, page 2 of
        // size 10 over 35 rows returns up to 10 results with a total of 35.
        return LansatecResult.success(new LansatecPageAble<>(resultList, page, pageAble.getTotalRows()));
    }

    @Override
    public LansatecResult<Integer> insertBatch(List<BatchDetailInsertBatchParam> batchDetails) {
        // A null or empty list returns 0 without calling the mapper; otherwise the mapper's return
        // value is passed back as the count.
        if (!CollectionUtils.isEmpty(batchDetails)){
            List<BatchDetail> list = BeanCopyUtils.copy(batchDetails, BatchDetail.class);
            return LansatecResult.success(imgPersonBatchDetailMapper.insertBatch(list));
        }
        return LansatecResult.success(0);
    }
}
