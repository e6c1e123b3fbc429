/*
 * MyBatis mapper for bindings between organizations and image stores. It inserts a binding,
 * deletes one identified by organization, application and store, or queries bindings by DTO.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrganizationImageStoreQueryDTO;
import cn.lansatec.data.organization.entity.OrganizationImageStore;

import java.util.List;

/**
 * 组织图库绑定表 ORGANIZATION_IMAGE_STORE
 */
public interface OrganizationImageStoreMapper {

    int insert(OrganizationImageStore record);

    /** 按组织、应用、图库删除 */
    int deleteByPrimaryKey(OrganizationImageStore record);

    List<OrganizationImageStore> query(OrganizationImageStoreQueryDTO query);
}
