package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.BatchImport;

/**
 * 人员批量导入记录表 PERSON_BATCH_IMPORT
 */
public interface PersonBatchImportMapper {

    int insert(BatchImport record);
}
