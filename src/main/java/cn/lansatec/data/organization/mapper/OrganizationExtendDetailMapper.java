/*
 * MyBatis mapper for an organization's extended-detail rows within a business. It lists them by
 * organization, inserts one row at a time, or deletes all rows of the organization.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrganizationExtendDetailDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 单位扩展信息明细表 ORGANIZATION_EXTEND_DETAIL
 */
public interface OrganizationExtendDetailMapper {

    List<OrganizationExtendDetailDTO> selectByOrgId(@Param("orgId") String orgId, @Param("businessId") String businessId);

    /** id 为空时由数据库生成 */
    int insertSelective(OrganizationExtendDetailDTO record);

    int deleteByOrgId(@Param("orgId") String orgId, @Param("businessId") String businessId);
}
