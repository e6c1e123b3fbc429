/*
 * MyBatis mapper for an image store's association rules: query by DTO, single or batch insert,
 * full-row update, and delete by key or for a whole store.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.GetsImageStoreAssociatedDTO;
import cn.lansatec.data.organization.entity.IsImageStoreAssociated;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 图库关联规则表 IS_IMAGE_STORE_ASSOCIATED
 */
public interface IsImageStoreAssociatedMapper {

    List<IsImageStoreAssociated> gets(GetsImageStoreAssociatedDTO query);

    int batchInsert(@Param("list") List<IsImageStoreAssociated> list);

    /** 删除图库的全部规则 */
    int deleteAllByImageId(String imageStoreId);

    int insert(IsImageStoreAssociated record);

    /** 更新全部字段，空值也写入 */
    int updateByPrimaryKey(IsImageStoreAssociated record);

    int deleteByPrimaryKey(String id);
}
