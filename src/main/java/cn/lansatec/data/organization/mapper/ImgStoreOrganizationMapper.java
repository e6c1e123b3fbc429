/*
 * MyBatis mapper for the per-tenant organization tree and its person links. Nodes carry a parentId
 * and roots have none. The tree is walked level by level with getNextOrg or getOrgByParentIds, or
 * loaded whole through getAllOrg and selectAllType. Custom property values live in the columns
 * ext1 to ext30 and are cleared per type by removePropertyByTypeIdAndCode. For person links,
 * getPersonIdInRef finds the existing members, batchInsert adds links and delPerson removes them.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.AddPersonOrgDTO;
import cn.lansatec.data.organization.dto.DelPersonOrgDTO;
import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.ImgStoreOrgBatchUpdateDTO;
import cn.lansatec.data.organization.dto.OrgCountDTO;
import cn.lansatec.data.organization.dto.OrgTreeDTO;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.OrganizationDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 组织表 IMG_STORE_ORGANIZATION
 */
public interface ImgStoreOrganizationMapper {

    /**
     * Organizations matching the DTO's filters. count uses the same filters to give the paging
     * total.
     */
    List<Organization> gets(GetsOrganizationDTO query);

    /** gets 条件下的记录数 */
    int count(GetsOrganizationDTO query);

    /**
     * Applies one update DTO to many organization ids at once and returns the number of rows
     * changed.
     */
    int updateBatchByIds(ImgStoreOrgBatchUpdateDTO update);

    /** 企业下未删除的这些组织 */
    List<Organization> getOrgByIds(@Param("ids") List<String> ids, @Param("businessId") String businessId);

    /**
     * Returns null when no organization has this id.
     */
    Organization selectByPrimaryKey(String id);

    int insertSelective(Organization record);

    int updateByPrimaryKeySelective(Organization record);

    /** 按主键更新记录中非空的字段 */
    int updateByPrimaryKey(Organization record);

    /** 清空某类型组织上某个自定义属性（ext1~ext30）的值 */
    int removePropertyByTypeIdAndCode(@Param("typeId") String typeId, @Param("code") String code);

    /** 未删除的根节点 */
    List<Organization> getParentNode(@Param("businessId") String businessId);

    /** 企业下全部未删除的组织，按创建时间 */
    List<Organization> getAllOrg(@Param("businessId") String businessId);

    /** ids 中的根节点 */
    List<Organization> getParentIdIsNull(@Param("ids") List<String> ids);

    /**
     * Deletes the listed organizations of one tenant in one statement, with time and userId passed
     * as the operation's timestamp and operator.
     */
    int batchDel(@Param("ids") List<String> ids, @Param("time") Long time, @Param("userId") String userId,
            @Param("businessId") String businessId);

    /** 这些组织未删除的直接下级 */
    List<Organization> getOrgByParentIds(@Param("parentIds") List<String> parentIds, @Param("businessId") String businessId);

    /** 下一级节点，父节点为空时为根节点 */
    List<Organization> getNextOrg(@Param("parentId") String parentId, @Param("businessId") String businessId);

    /** 各组织下未删除的人员数，无人员的组织不返回 */
    List<OrgCountDTO> getPersonCount(@Param("ids") List<String> ids);

    /** 已在该组织下的人员 id */
    List<String> getPersonIdInRef(AddPersonOrgDTO query);

    /** 新增人员组织关联 */
    int batchInsert(@Param("list") List<ImgStorePersonOrganization> list);

    /** 删除人员组织关联 */
    int delPerson(DelPersonOrgDTO record);

    /** 企业下未删除的这些组织的 id 与名称 */
    List<Organization> listNames(@Param("ids") List<String> ids, @Param("businessId") String businessId);

    /** 企业下全部未删除组织的 id、名称与上级 id */
    List<OrgTreeDTO> selectAllType(@Param("businessId") String businessId);

    /** 未删除的组织及其扩展信息，name 为 LIKE 模式，typeIds 为空列表时无结果 */
    List<OrganizationDetail> listDetail(GetsOrganizationDTO query);

    /** 这些组织下人员的 id（去重），orgIds 为空时无结果 */
    List<String> getPersonByOrgId(@Param("orgIds") List<String> orgIds);
}
