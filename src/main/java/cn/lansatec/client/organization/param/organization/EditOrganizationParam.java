/*
 * Request to update an existing organization identified by id; it carries the same core fields as
 * creation, plus extend data and two lists of area ids for office and passable areas.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 编辑机构参数；extend 为单位扩展信息，officeArea/passableArea 为办公/可通行区域 id，zoneIds 为单位所在区域；
 * ext1~ext30 为机构类型自定义属性的值
 */
@Data
public class EditOrganizationParam {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private List<String> zoneIds;

    private EditOrganizationExtendParam extend;

    private List<String> officeArea;

    private List<String> passableArea;

    /**
     * These are the same thirty slots as on creation, filled according to the type's property
     * codes ext1 to ext30.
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
