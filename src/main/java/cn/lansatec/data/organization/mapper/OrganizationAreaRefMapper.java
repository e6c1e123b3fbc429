/*
 * MyBatis mapper for links between organizations and areas. It lists or clears one organization's
 * links within a business, and inserts links in bulk.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrganizationAreaRefDTO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 组织区域关联表 ORGANIZATION_AREA_REF
 */
public interface OrganizationAreaRefMapper {

    List<OrganizationAreaRefDTO> listByOrgId(@Param("orgId") String orgId, @Param("businessId") String businessId);

    int deleteAllByOrgId(@Param("orgId") String orgId, @Param("businessId") String businessId);

    int insertBatch(@Param("list") List<OrganizationAreaRefDTO> list);
}
