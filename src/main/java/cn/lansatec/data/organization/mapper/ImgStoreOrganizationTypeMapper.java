/*
 * MyBatis mapper for organization types, offering a general listing, an exact name and code
 * lookup, and single-row read, insert and partial update by id.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrganizationTypeQueryDto;
import cn.lansatec.data.organization.entity.OrganizationType;

import java.util.List;

/**
 * 机构类型表 IMG_STORE_ORGANIZATION_TYPE
 */
public interface ImgStoreOrganizationTypeMapper {

    /** 按名称、编码精确匹配（为空时不限），用于重复校验 */
    List<OrganizationType> selectByCondition(OrganizationTypeQueryDto query);

    List<OrganizationType> select(OrganizationTypeQueryDto query);

    OrganizationType selectByPrimaryKey(String id);

    int insertSelective(OrganizationType record);

    int updateByPrimaryKeySelective(OrganizationType record);
}
