/*
 * MyBatis mapper for tenant tags and their person links. Tag reads skip tags flagged deleted and
 * are scoped by businessId. countByName and countByCode return Integer counts for uniqueness
 * checks. Person links are written with batchInsert and removed with deletePerson, and
 * getPersonIdInRef lists the persons already tagged so duplicates can be left out.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.AddPersonLabelDTO;
import cn.lansatec.data.organization.dto.DelPersonLabelDTO;
import cn.lansatec.data.organization.dto.GetsLabelDTO;
import cn.lansatec.data.organization.dto.LabelCountDTO;
import cn.lansatec.data.organization.dto.PageLabelDTO;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.vo.PageLabelVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 标签表 IMG_STORE_LABEL
 */
public interface ImgStoreLabelMapper {

    /** 企业下未删除的这些标签 */
    List<Label> getLabelByIds(@Param("ids") List<String> ids, @Param("businessId") String businessId);

    /** 企业下同名未删除标签数 */
    Integer countByName(@Param("name") String name, @Param("businessId") String businessId);

    /** 企业下同编码未删除标签数 */
    Integer countByCode(@Param("code") String code, @Param("businessId") String businessId);

    /** 企业下同名未删除标签 */
    List<Label> getLabelByName(@Param("name") String name, @Param("businessId") String businessId);

    /**
     * Filtered tag list. count applies the same filter, so a caller can pair the two for paging
     * totals.
     */
    List<Label> gets(GetsLabelDTO query);

    /** 与 gets 条件相同的标签数 */
    int count(GetsLabelDTO query);

    /** 企业下未删除的标签，名称模糊匹配；排序由调用方指定 */
    List<PageLabelVO> page(PageLabelDTO query);

    /** 企业下全部未删除标签 */
    List<Label> getAllLabels(GetsLabelDTO query);

    /** 各标签下未删除人员数，无人员的标签不返回 */
    List<LabelCountDTO> getCountByLabels(@Param("labelIds") List<String> labelIds);

    /**
     * Returns null when no tag has this id.
     */
    Label selectByPrimaryKey(String id);

    int insertSelective(Label record);

    int updateByPrimaryKeySelective(Label record);

    /** 这些人员中已关联该标签的人员 id */
    List<String> getPersonIdInRef(AddPersonLabelDTO dto);

    /** 新增人员与标签关联 */
    int batchInsert(@Param("list") List<ImgStorePersonLabel> list);

    /** 移除人员与标签关联，未给标签时移除这些人员的全部标签 */
    int deletePerson(DelPersonLabelDTO dto);

    /** 这些标签下人员的 id（去重），labelIds 为空时无结果 */
    List<String> getPeronByLabelId(@Param("labelIds") List<String> labelIds);

    /** 企业下未删除的这些标签 */
    List<Label> selectByIds(@Param("businessId") String businessId, @Param("ids") List<String> ids);
}
