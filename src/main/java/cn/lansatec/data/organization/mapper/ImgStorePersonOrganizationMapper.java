/*
 * MyBatis mapper for links between persons and organizations. It reads links matching a record and
 * collects the ids of persons under a set of organizations. It adds or removes links in bulk by
 * organization, or one at a time by person and organization. It also returns one row per person
 * with that person's organization ids joined.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.OrgCriteriesDTO;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 人员组织关联表 IMG_STORE_PERSON_ORGANIZATION
 */
public interface ImgStorePersonOrganizationMapper {

    List<ImgStorePersonOrganization> select(ImgStorePersonOrganization record);

    /** 这些组织下未删除人员的 id */
    Set<String> getPersonIdsByOrgIdsAndCriteries(OrgCriteriesDTO criteries);

    int deleteByOrgIds(@Param("orgIds") List<String> orgIds);

    /**
     * The list is bound under the name "list", which the mapped SQL must use to iterate it.
     */
    int insertBatch(@Param("list") List<ImgStorePersonOrganization> list);

    /** 按人员、组织删除关联 */
    int delete(ImgStorePersonOrganization record);

    /** 每个人员一行：personId 及以逗号连接的 orgIds，无组织的人员不返回 */
    List<Map<String, String>> groupByPerson(@Param("personIds") List<String> personIds);
}
