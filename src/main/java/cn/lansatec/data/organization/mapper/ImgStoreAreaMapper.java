/*
 * MyBatis mapper for the per-tenant area tree and its unit links. The tree is walked level by
 * level with getParentNode and getNextArea or getAreaByParentIds. Custom property values sit in
 * the columns ext1 to ext30 for each area type. getUnitIdInRef reports the units already linked to
 * an area, which lets callers leave them out before batchInsert.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.AddUnitAreaDTO;
import cn.lansatec.data.organization.dto.GetsAreaDTO;
import cn.lansatec.data.organization.dto.UnitCountDTO;
import cn.lansatec.data.organization.entity.Area;
import cn.lansatec.data.organization.entity.ImgStoreUnitArea;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 区域表 IMG_STORE_AREA 及区域单位关联表 IMG_STORE_UNIT_AREA
 */
public interface ImgStoreAreaMapper {

    List<Area> gets(GetsAreaDTO query);

    Area selectByPrimaryKey(String id);

    int insertSelective(Area record);

    int updateByPrimaryKeySelective(Area record);

    /** 清空某类型区域上某个自定义属性（ext1~ext30）的值 */
    int removePropertyByTypeIdAndCode(@Param("typeId") String typeId, @Param("code") String code);

    /** 未删除的根节点 */
    List<Area> getParentNode(@Param("businessId") String businessId);

    List<Area> getAllArea(@Param("businessId") String businessId);

    List<Area> getAreaByIds(@Param("ids") List<String> ids, @Param("businessId") String businessId);

    /** ids 中的根节点 */
    List<Area> getParentIdIsNull(@Param("ids") List<String> ids);

    /**
     * Deletes the listed areas of one tenant in one statement, with time and userId passed as the
     * operation's timestamp and operator, and returns the affected row count.
     */
    int batchDel(@Param("ids") List<String> ids, @Param("time") Long time, @Param("userId") String userId,
            @Param("businessId") String businessId);

    /**
     * Returns the direct children of any id in parentIds. Calling it again with the returned ids
     * walks the tree one level at a time.
     */
    List<Area> getAreaByParentIds(@Param("parentIds") List<String> parentIds, @Param("businessId") String businessId);

    /** 下一级节点，父节点为空时为根节点 */
    List<Area> getNextArea(@Param("parentId") String parentId, @Param("businessId") String businessId);

    /** 已关联该区域的单位 id */
    List<String> getUnitIdInRef(AddUnitAreaDTO query);

    int batchInsert(@Param("list") List<ImgStoreUnitArea> list);

    /** 各区域关联的未删除单位数 */
    List<UnitCountDTO> getUnitCount(@Param("ids") List<String> ids);
}
