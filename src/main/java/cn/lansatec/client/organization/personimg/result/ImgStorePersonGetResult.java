/*
 * Full view of a person, returned by page, detail, listPerson, listByPage and gets. It repeats
 * most creation fields from AddImgPersonParam and adds an imageId, creator and updater ids and
 * names, resolved organization and label names, floor details and device status text.
 */
package cn.lansatec.client.organization.personimg.result;

import cn.lansatec.client.organization.result.AcsPassRuleImageResultDto;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 人员信息，含机构、标签、电梯楼层与门禁设备；organizationComplete 为机构 id 到完整机构路径，ext1~ext40 为自定义属性的值
 */
@Data
public class ImgStorePersonGetResult {

    private String id;

    private String businessId;

    private String name;

    private String userName;

    private String phone;

    private String email;

    private String personCode;

    private String imageId;

    private String comparePicture;

    private String showPicture;

    private String welcome;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private String icCardNo;

    private String icCardType;

    private String reserveInfo;

    private String defaultFloor;

    private String chooseFloor;

    private String floorName;

    private List<String> vehicleList;

    private Short createSysAccount;

    private String sysAccountId;

    private Long createTime;

    private String createUserId;

    private String createUserName;

    private Long lastUpdateTime;

    private String lastUpdateUserId;

    private String lastUpdateUserName;

    private List<String> organizationIds;

    private List<String> organizationNames;

    /**
     * Keys are organization ids and each value lists that organization's full path, so a person in
     * two organizations has two entries.
     */
    private Map<String, List<String>> organizationComplete;

    private List<String> labelIds;

    private List<String> labelNames;

    /**
     * Floor data comes in several shapes: floorName and floorNames as Strings, floorList as a list
     * of strings, and floorInfoList as AcsPassRuleImageResultDto entries.
     */
    private String floorNames;

    private List<String> floorList;

    private List<AcsPassRuleImageResultDto> floorInfoList;

    private String defaultChooseFloor;

    private Integer isAcrossDay;

    /**
     * onlineDevices and offlineDevices are plain Strings rather than lists.
     */
    private String onlineDevices;

    private String offlineDevices;

    /**
     * ext1 to ext40 return the values written through the same slots of AddImgPersonParam.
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
}
