/*
 * Output of CpImageStorePersonService.save and the row type of its page method; expiryStatus and
 * status are separate Short codes, and errorMessage sits beside status.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 图库人员：expiryStatus 为有效期状态，status 为入库状态
 */
@Data
public class ImageStorePersonResult {

    private String personId;

    private String name;

    private String imageStoreId;

    private String imageId;

    private String comparePicture;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;

    private Short expiryStatus;

    private Short status;

    private String errorMessage;

    private Integer age;

    private Short gender;
}
