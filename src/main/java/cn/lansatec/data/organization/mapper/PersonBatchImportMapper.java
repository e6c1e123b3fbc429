/*
 * MyBatis mapper for person batch-import records. It creates them, updates one by id and reads
 * one. It also lists recent tasks from a start time, or lists one business's records newest first.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.BatchImport;

import java.util.List;

/**
 * 人员批量导入记录表 PERSON_BATCH_IMPORT
 */
public interface PersonBatchImportMapper {

    int insert(BatchImport record);

    /** 非空字段按 id 更新 */
    int updateById(BatchImport record);

    BatchImport selectById(String id);

    /** 创建时间不早于 fromTime 的记录，按创建时间升序 */
    List<BatchImport> selectImportTask(Long fromTime);

    /** 企业下的导入记录，按创建时间倒序 */
    List<BatchImport> page(BatchImport query);
}
