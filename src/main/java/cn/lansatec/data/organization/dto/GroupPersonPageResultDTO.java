/*
 * One row of an image store member page. It joins the person's name, registration image and
 * compare picture with the membership's validity window, status, and the gender and age stored on
 * the membership.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 图库人员分页结果。expiryStatus 为关联的有效期状态 0-有效期内 1-有效期外；status 为入库（建模）状态；
 * validDateCron 为 JSON 数组
 */
@Data
public class GroupPersonPageResultDTO {

    private String personId;

    private String imageStoreId;

    private String name;

    private String imageId;

    private String comparePicture;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private Short expiryStatus;

    private Short status;

    private String errorMessage;

    private Short gender;

    private Integer age;

    private String validDateCron;
}
