package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员，isDel 0-正常 1-已删除；imageId 为注册照图片 id，comparePicture 为比对照地址
 */
@Data
public class ImgStorePerson {

    private String id;

    private String businessId;

    private String name;

    private String personCode;

    private String imageId;

    private String comparePicture;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private Short isDel;
}
