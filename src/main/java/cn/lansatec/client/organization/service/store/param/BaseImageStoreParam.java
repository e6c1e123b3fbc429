/*
 * Rule fields shared by AddImageStoreParam and EditImageStoreParam, so both inherit these fields
 * and their Lombok accessors.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 图库关联规则参数：匹配模式，加入的部门、标签、人员，排除的标签、人员，以及图库有效期；
 * nullDateIsLongTerm 为 false 时，未填有效期的加入人员沿用图库有效期
 */
@Data
public class BaseImageStoreParam {

    private String matchPattern;

    private List<String> includeOrganizations;

    private List<String> includeLabels;

    private List<AssociatedParam> includePersons;

    private List<String> excludeLabels;

    private List<String> excludePersons;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;

    /**
     * Initialised to FALSE, so a caller that never sets it gets the non-long-term behaviour
     * instead of null.
     */
    private Boolean nullDateIsLongTerm = Boolean.FALSE;
}
