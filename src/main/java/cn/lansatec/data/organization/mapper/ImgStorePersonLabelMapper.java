/*
 * MyBatis mapper for person-tag links. Lookups of person ids by tag return Sets, so duplicate ids
 * are collapsed. groupByPerson folds each person's tags into one comma-joined string.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.LabelCriteriesDTO;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 人员标签关联表 IMG_STORE_PERSON_LABEL
 */
public interface ImgStorePersonLabelMapper {

    List<ImgStorePersonLabel> select(ImgStorePersonLabel record);

    /** 这些标签下未删除人员的 id */
    Set<String> getPersonIdsByLabelAndCriteries(LabelCriteriesDTO criteries);

    /** 这些标签下未删除人员的 id */
    Set<String> getPersonIdsByLabelIds(@Param("labelIds") List<String> labelIds);

    /** 按人员、标签删除关联 */
    int delete(ImgStorePersonLabel record);

    /**
     * Inserts every link in the list in one call.
     */
    int insertBatch(@Param("list") List<ImgStorePersonLabel> list);

    /** 每个人员一行：personId 及以逗号连接的 labelIds，无标签的人员不返回 */
    List<Map<String, String>> groupByPerson(@Param("personIds") List<String> personIds);
}
