/*
 * MyBatis mapper for the person property definitions of a business. It reads them by filter fields
 * or by an id list, and inserts, updates or deletes single records.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.ImgStorePersonProperties;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员属性表 IMG_STORE_PERSON_PROPERTIES
 */
public interface ImgStorePersonPropertiesMapper {

    /** 按 id、企业、状态、是否必填（非空者）查询，按顺序号排列 */
    List<ImgStorePersonProperties> select(ImgStorePersonProperties record);

    /** 企业下的这些属性，ids 为空时为企业下全部属性 */
    List<ImgStorePersonProperties> selectByIds(@Param("businessId") String businessId, @Param("ids") List<String> ids);

    int insertSelective(ImgStorePersonProperties record);

    int updateByPrimaryKeySelective(ImgStorePersonProperties record);

    /** 按主键删除 */
    int delete(ImgStorePersonProperties record);
}
