/*
 * One search hit from CpImageStoreToolService.searchMultiple and searchMultipleEveryGroup, joining
 * the match score with the person's basic fields.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 图库检索命中人员，score 为相似度
 */
@Data
public class CpFeatureQueryResult {

    private String imageStoreId;

    private String imageId;

    private Double score;

    private String personId;

    private String name;

    private String personCode;

    private String comparePicture;

    private Integer age;

    private Short gender;
}
