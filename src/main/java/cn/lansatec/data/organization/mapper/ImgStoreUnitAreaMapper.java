/*
 * MyBatis mapper that removes links between areas and units, either for whole areas or for chosen
 * units within one area.
 */
package cn.lansatec.data.organization.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 区域单位关联表 IMG_STORE_UNIT_AREA
 */
public interface ImgStoreUnitAreaMapper {

    int deleteByAreaIds(@Param("areaIds") List<String> areaIds);

    int deleteByAreaIdAndUnitIds(@Param("areaId") String areaId, @Param("unitIds") List<String> unitIds);
}
