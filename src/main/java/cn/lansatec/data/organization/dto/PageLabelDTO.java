/*
 * Paging filter for labels in one enterprise by name and code.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 标签分页查询条件，名称模糊匹配
 */
@Data
public class PageLabelDTO {

    private String businessId;

    private String name;

    private String code;
}
