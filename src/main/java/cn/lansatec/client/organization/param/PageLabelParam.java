/*
 * Label query filters with paging, which starts at page 1 with 10 rows unless a caller sets other
 * values.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 查询标签参数
 */
@Data
public class PageLabelParam {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
