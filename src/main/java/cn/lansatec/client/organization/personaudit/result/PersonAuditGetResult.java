/*
 * Registration record returned by page and checkById, with its status, images, device and
 * timestamps.
 */
package cn.lansatec.client.organization.personaudit.result;

import java.util.List;

import lombok.Data;

/**
 * 人员注册信息，userPropertiesList 为注册时填写的属性
 */
@Data
public class PersonAuditGetResult {

    private String id;

    private String businessId;

    private Short source;

    private Short auditStatus;

    private String name;

    private String comparePicture;

    private String showPicture;

    private String frontIdentityPicture;

    private String reverseIdentityPicture;

    private String deviceCode;

    private String deviceName;

    private Long createTime;

    private Long lastUpdateTime;

    /**
     * Holds one UserProperties per attribute, each with a code, label, type and an untyped value.
     */
    private List<UserProperties> userPropertiesList;
}
