package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.ImgStoreOrgBatchUpdateDTO;
import cn.lansatec.data.organization.entity.Organization;

import java.util.List;

/**
 * 组织表 IMG_STORE_ORGANIZATION
 */
public interface ImgStoreOrganizationMapper {

    List<Organization> gets(GetsOrganizationDTO query);

    int updateBatchByIds(ImgStoreOrgBatchUpdateDTO update);
}
