/*
 * Organization record used in ImageStoreDetailResult.includeOrganizations and
 * PersonRegistryResult.organizationList. Several fields are filled only in some views, so callers
 * should expect nulls depending on which call produced the record.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 组织信息，type 为机构类型名称，isValid 1-启用 0-停用；extend、officeArea、passableArea、zoneIds 仅单位详情给出，
 * zoneName、carNum 仅单位列表给出；ext1~ext30 为机构类型自定义属性的值
 */
@Data
public class OrganizationResult {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private String type;

    private Integer hasLowerLevel;

    private Integer personCount;

    private Integer level;

    private Short isDel;

    /**
     * isValid is an Integer while isDel is a Short, so each must be compared with a value of its
     * own boxed type, because Integer.equals never matches a Short.
     */
    private Integer isValid;

    private OrganizationExtendResult extend;

    private List<String> officeArea;

    private List<String> passableArea;

    private List<String> zoneIds;

    private String zoneName;

    private Integer carNum;

    /**
     * The device and floor fields arrive as single Strings, not as lists or counts.
     */
    private String onlineDevices;

    private String offlineDevices;

    private String floorNames;

    private Long createTime;

    private Long lastUpdateTime;

    /**
     * The thirty ext slots mirror AreaResult; the organization type decides which attribute each
     * one holds.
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
