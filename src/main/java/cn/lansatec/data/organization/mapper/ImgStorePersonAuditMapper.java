package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.ImgStorePersonAudit;
import cn.lansatec.data.organization.entity.ImgStorePersonAuditApply;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员审核表 IMG_STORE_PERSON_AUDIT
 */
public interface ImgStorePersonAuditMapper {

    /** auditStatus 为空时不按审核状态过滤 */
    ImgStorePersonAudit selectByPrimaryKey(@Param("id") String id, @Param("auditStatus") Short auditStatus);

    /** 写入各条的审核状态及更新信息，只更新当前审核状态为 auditStatus 的记录 */
    int batchUpdate(@Param("list") List<ImgStorePersonAuditApply> list, @Param("auditStatus") Short auditStatus);
}
