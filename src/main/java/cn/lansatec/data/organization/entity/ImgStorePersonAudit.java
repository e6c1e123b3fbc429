/*
 * Pending registration holding proposed person data, the chosen organizations and labels with
 * their names, the registering device, identity pictures and the audit state. Most person fields
 * share names with ImgStorePerson.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 待审核的注册人员。人员属性字段与人员同名（按属性编码反射读取）；
 * organizationIds、labelIds 及其名称为逗号分隔；userProperties、userPropertiesName 为注册时显示的属性编码与名称（JSON 数组）
 */
@Data
public class ImgStorePersonAudit {

    private String id;

    private String businessId;

    private Short source;

    /**
     * Same Short type as the auditStatus in ImgStorePersonAuditApply, ImgStorePersonUniqueDto and
     * ImgStorePersonAuditQueryDto, so values pass between them unchanged.
     */
    private Short auditStatus;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    /**
     * Kept as plain strings, so splitting on commas yields the individual ids; the names fields
     * follow the same form.
     */
    private String organizationIds;

    private String labelIds;

    private String organizationNames;

    private String labelNames;

    private String icCardNo;

    private String icCardType;

    private String comparePicture;

    private String welcome;

    private String showPicture;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    /**
     * ext1 to ext40 mirror ImgStorePerson's slots one to one.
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

    private String ext31;

    private String ext32;

    private String ext33;

    private String ext34;

    private String ext35;

    private String ext36;

    private String ext37;

    private String ext38;

    private String ext39;

    private String ext40;

    private String deviceCode;

    private String deviceName;

    private String frontIdentityPicture;

    private String reverseIdentityPicture;

    /**
     * Stored as JSON text; the code array and the name array describe the same shown properties.
     */
    private String userProperties;

    private String userPropertiesName;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
