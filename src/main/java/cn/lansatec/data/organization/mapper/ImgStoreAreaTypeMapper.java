/*
 * MyBatis mapper for area types, offering a general listing query, an exact-name query, and
 * single-row read, insert and partial update by id.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.AreaTypeQueryDTO;
import cn.lansatec.data.organization.entity.AreaType;

import java.util.List;

/**
 * 区域类型表 IMG_STORE_AREA_TYPE
 */
public interface ImgStoreAreaTypeMapper {

    /** 按名称精确匹配，用于名称重复校验 */
    List<AreaType> selectByCondition(AreaTypeQueryDTO query);

    List<AreaType> select(AreaTypeQueryDTO query);

    AreaType selectByPrimaryKey(String id);

    int insertSelective(AreaType record);

    int updateByPrimaryKeySelective(AreaType record);
}
