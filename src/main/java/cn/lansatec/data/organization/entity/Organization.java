/*
 * Organization node in a per-tenant tree, where parentId points to the parent. typeId selects the
 * organization type, and that type's custom property values are stored in the fixed columns ext1
 * to ext30. A property's code therefore names the column that holds its value, rather than a
 * separate value table.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 组织（机构），isDel 0-正常 1-已删除，isValid 1-启用 0-停用；ext1~ext30 为机构类型自定义属性的值，与属性编码对应
 */
@Data
public class Organization {

    private String id;

    private String businessId;

    private String name;

    /**
     * Null for a root node. getParentNode, and getNextOrg with a null parentId, in
     * ImgStoreOrganizationMapper return such rows.
     */
    private String parentId;

    private String typeId;

    private Short isDel;

    private Integer isValid;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;


    /**
     * First of thirty value slots. removePropertyByTypeIdAndCode clears one slot, named by its
     * code, across every organization of a type.
     */
    private String ext1;

    private String ext2;

    private String ext3;

    private String ext4;

    private String ext5;

    private String ext6;

    private String ext7;

    private String ext8;

    private String ext9;

    private String ext10;

    private String ext11;

    private String ext12;

    private String ext13;

    private String ext14;

    private String ext15;

    private String ext16;

    private String ext17;

    private String ext18;

    private String ext19;

    private String ext20;

    private String ext21;

    private String ext22;

    private String ext23;

    private String ext24;

    private String ext25;

    private String ext26;

    private String ext27;

    private String ext28;

    private String ext29;

    private String ext30;
}
