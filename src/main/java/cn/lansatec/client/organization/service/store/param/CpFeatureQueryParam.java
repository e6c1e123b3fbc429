/*
 * Input to CpImageStoreToolService.searchMultiple and searchMultipleEveryGroup; the first returns
 * one list of hits, the second a map of hit lists.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 多图库以特征/图片检索topN参数，优先使用 imageStoreId 与 feature；时间为毫秒时间戳
 */
@Data
public class CpFeatureQueryParam {

    private String imageStoreId;

    private List<String> imageStoreIds;

    private String feature;

    private String imageBase64;

    private Integer topN;

    private Long beginTime;

    private Long endTime;
}
