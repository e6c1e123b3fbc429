package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.ImgStorePersonBatchUpdateDto;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.ImgStorePerson;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员表 IMG_STORE_PERSON
 */
public interface ImgStorePersonMapper {

    List<ImgStorePerson> gets(ImgStorePersonQueryDto query);

    /** 持有这些图片的人员（id、图片 id），不区分是否删除 */
    List<ImgStorePerson> getByImageId(ImgStorePersonQueryDto query);

    ImgStorePerson selectByPrimaryKey(String id);

    /** 人员的有效期，每人一行 */
    List<ImgStorePerson> selectExpiryDateByIds(@Param("ids") List<String> ids);

    /** 按 id 批量更新人员的最后修改时间 */
    int updateBatchByIds(ImgStorePersonBatchUpdateDto record);
}
