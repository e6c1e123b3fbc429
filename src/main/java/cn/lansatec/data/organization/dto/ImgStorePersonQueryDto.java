/*
 * Person filter by ids, enterprise, image, deletion and status flags, the unique properties,
 * account flag, floor setting and an excluded label.
 */
package cn.lansatec.data.organization.dto;

import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * 人员查询条件
 */
@Data
public class ImgStorePersonQueryDto {

    private List<String> ids;

    private String businessId;

    private String imageId;

    /**
     * A Collection, so a Set of image ids can be passed directly.
     */
    private Collection<String> imageIds;

    private Short isDel;

    private Short status;

    private String personCode;

    private String userName;

    private String phone;

    private String email;

    private Short createSysAccount;

    /** 1-只查设置了默认楼层的人员 0-只查未设置的 */
    private Integer isElevator;

    /** 排除带有该名称标签的人员 */
    private String excludeLabelName;
}
