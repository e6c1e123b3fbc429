/*
 * MyBatis mapper for an organization's extended-info record. It reads the record by organization
 * id, updates it through the organization, or inserts it.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrganizationExtendDTO;

/**
 * 单位扩展信息表 ORGANIZATION_EXTEND
 */
public interface OrganizationExtendMapper {

    OrganizationExtendDTO selectByOrgId(String orgId);

    /** 按组织 id 与企业更新非空字段 */
    int updateByOrganizationId(OrganizationExtendDTO record);

    int insertSelective(OrganizationExtendDTO record);
}
