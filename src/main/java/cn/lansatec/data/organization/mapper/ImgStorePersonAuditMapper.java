/*
 * MyBatis mapper for person registrations awaiting review. findByCondition and queryMore serve
 * duplicate checks. batchUpdate changes only records still in the expected audit status, so a
 * record already moved by an earlier call is skipped and the returned row count drops accordingly.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.ImgStoreAuditUserQueryDto;
import cn.lansatec.data.organization.dto.ImgStorePersonAuditQueryDto;
import cn.lansatec.data.organization.dto.ImgStorePersonUniqueDto;
import cn.lansatec.data.organization.entity.ImgStorePersonAudit;
import cn.lansatec.data.organization.entity.ImgStorePersonAuditApply;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员审核表 IMG_STORE_PERSON_AUDIT
 */
public interface ImgStorePersonAuditMapper {

    int insert(ImgStorePersonAudit record);

    /** 按 ID 写入全部字段 */
    int updateByPrimaryKey(ImgStorePersonAudit record);

    /** 按 ID 写入全部字段 */
    int update(ImgStorePersonAudit record);

    /** 同一企业、同一审核状态下 id 以外用户名或工号相同的一条记录 */
    ImgStorePersonAudit findByCondition(ImgStorePersonUniqueDto dto);

    /** 企业、审核状态及各非空人员属性都相同的记录 */
    List<ImgStorePersonAudit> queryMore(ImgStorePersonAudit record);

    /**
     * Returns the records among ids that are in the given audit status.
     */
    List<ImgStorePersonAudit> queryByIds(@Param("ids") List<String> ids, @Param("auditStatus") Short auditStatus);

    /** 按创建时间倒序 */
    List<ImgStorePersonAudit> query(ImgStorePersonAuditQueryDto dto);

    /** 按唯一属性查询企业内最近的一条注册信息 */
    ImgStorePersonAudit userQuery(ImgStoreAuditUserQueryDto dto);

    /** auditStatus 为空时不按审核状态过滤 */
    ImgStorePersonAudit selectByPrimaryKey(@Param("id") String id, @Param("auditStatus") Short auditStatus);

    /** 写入各条的审核状态及更新信息，只更新当前审核状态为 auditStatus 的记录 */
    int batchUpdate(@Param("list") List<ImgStorePersonAuditApply> list, @Param("auditStatus") Short auditStatus);
}
