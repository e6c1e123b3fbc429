/*
 * Detail view of an area type. Unlike the list row, it adds status and carries properties as a
 * list of AreaTypePropertyParam objects, the same type used for request parameters.
 */
package cn.lansatec.client.organization.result;

import cn.lansatec.client.organization.param.AreaTypePropertyParam;

import java.util.List;

import lombok.Data;

/**
 * 区域类型详情
 */
@Data
public class AreaTypeResult {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Integer hasLowerLevel;

    private Integer hasDefault;

    private Integer status;

    private List<AreaTypePropertyParam> properties;

    private Long createTime;

    private Long lastUpdateTime;
}
