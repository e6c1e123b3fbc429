/*
 * MyBatis mapper for import-batch detail rows, offering bulk insert and a stably ordered read of
 * one batch.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.BatchDetail;

import java.util.List;

/**
 * 人员批量导入明细表 PERSON_BATCH_DETAIL
 */
public interface ImgPersonBatchDetailMapper {

    /** 批次下的明细，按创建时间、id 排列 */
    List<BatchDetail> page(BatchDetail query);

    int insertBatch(List<BatchDetail> list);
}
