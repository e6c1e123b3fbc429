/*
 * Person record in one enterprise, carrying identity fields usable as unique keys and picture
 * references. It also holds a validity window, status and source flags, account and card data,
 * floor settings, forty custom slots, audit stamps and two non-persisted display values.
 */
package cn.lansatec.data.organization.entity;

import java.util.List;

import lombok.Data;

/**
 * 人员，isDel 0-正常 1-已删除；imageId 为注册照图片 id，comparePicture 为比对照地址，showPicture 为展示照地址；
 * createSysAccount 0-未开通 1-已开通系统账号；ext1~ext40 为自定义属性；floorName、vehicleList 不入库
 */
@Data
public class ImgStorePerson {

    private String id;

    private String businessId;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    /**
     * imageId and comparePicture are the same pair that GroupPersonRefDTO carries beside a
     * membership.
     */
    private String imageId;

    private String comparePicture;

    private String showPicture;

    /**
     * The person-level window, separate from the per-membership window on GroupPersonRef.
     */
    private Long expiryBeginDate;

    private Long expiryEndDate;

    private Short isDel;

    private Short status;

    /** 人员来源，见 CpPersonSourceEnum */
    private Short source;

    private Short createSysAccount;

    private String sysAccountId;

    /**
     * ImgStorePersonAudit carries the same two card fields.
     */
    private String icCardNo;

    private String icCardType;

    private String welcome;

    /** 预留信息（JSON） */
    private String reserveInfo;

    /** 默认楼层（区域 id） */
    private String defaultFloor;

    /**
     * A single string, not a list, unlike vehicleList.
     */
    private String chooseFloor;

    /**
     * Same slot names as ImgStorePersonAudit, so registration values can be moved across by code.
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

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    private String floorName;

    private List<String> vehicleList;
}
