/*
 * MyBatis mapper for custom properties of an area type. updateByTypeKey changes the status of
 * every property of one type at once, whereas updateByPrimaryKeySelective touches a single row.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.AreaTypeProperties;

import java.util.List;

/**
 * 区域类型自定义属性表 IMG_STORE_AREA_TYPE_PROPERTIES
 */
public interface ImgStoreAreaTypePropertiesMapper {

    /** 按区域类型 id 及状态（为空时不限）查询，按编码顺序 */
    List<AreaTypeProperties> select(AreaTypeProperties query);

    int insertSelective(AreaTypeProperties record);

    int updateByPrimaryKeySelective(AreaTypeProperties record);

    /** 更新某区域类型下全部属性的状态 */
    int updateByTypeKey(AreaTypeProperties record);
}
