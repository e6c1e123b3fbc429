/*
 * MyBatis mapper for the custom properties of organization types. updateByTypeKey sets the status
 * of every property of a type in one statement, whereas updateByPrimaryKeySelective changes a
 * single row.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.OrganizationTypeProperties;

import java.util.List;

/**
 * 机构类型自定义属性表 IMG_STORE_ORGANIZATION_TYPE_PROPERTIES
 */
public interface ImgStoreOrganizationTypePropertiesMapper {

    /** 按机构类型 id、企业及状态（为空时不限）查询，按排序号及编码顺序 */
    List<OrganizationTypeProperties> select(OrganizationTypeProperties query);

    int insertSelective(OrganizationTypeProperties record);

    int updateByPrimaryKeySelective(OrganizationTypeProperties record);

    /** 更新某机构类型下全部属性的状态 */
    int updateByTypeKey(OrganizationTypeProperties record);
}
