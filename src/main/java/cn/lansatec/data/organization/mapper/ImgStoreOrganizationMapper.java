package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.ImgStoreOrgBatchUpdateDTO;
import cn.lansatec.data.organization.entity.Organization;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 组织表 IMG_STORE_ORGANIZATION
 */
public interface ImgStoreOrganizationMapper {

    List<Organization> gets(GetsOrganizationDTO query);

    int updateBatchByIds(ImgStoreOrgBatchUpdateDTO update);

    /** 企业下未删除的这些组织 */
    List<Organization> getOrgByIds(@Param("ids") List<String> ids, @Param("businessId") String businessId);
}
