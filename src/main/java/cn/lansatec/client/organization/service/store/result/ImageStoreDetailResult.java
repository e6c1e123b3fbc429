/*
 * Output of CpImageStoreService.detail; it extends PageImageStoreResult, so it carries the page
 * fields and personNum, and the rule lists hold named objects instead of the bare ids used in
 * BaseImageStoreParam.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 图库详情，含人像数、关联规则、关联设备和关联应用名称
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ImageStoreDetailResult extends PageImageStoreResult {

    private String matchPattern;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;

    private List<OrganizationResult> includeOrganizations;

    private List<LabelResult> includeLabels;

    /**
     * Person entries reuse ImgStorePersonResult, so each person keeps its own validity window.
     */
    private List<ImgStorePersonResult> includePersons;

    private List<LabelResult> excludeLabels;

    private List<ImgStorePersonResult> excludePersons;

    private List<DeviceInfoResult> devices;

    private List<String> applicationNames;
}
