package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.Label;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 标签表 IMG_STORE_LABEL
 */
public interface ImgStoreLabelMapper {

    /** 企业下未删除的这些标签 */
    List<Label> getLabelByIds(@Param("ids") List<String> ids, @Param("businessId") String businessId);
}
