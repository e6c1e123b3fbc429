/*
 * Input to CpImageStorePersonService.page; isElevator is an Integer that may be left null, and
 * paging defaults to page 1 with 10 rows.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 图库人员分页查询参数
 */
@Data
public class QueryImageStorePersonParam {

    private String imageStoreId;

    private Integer isElevator;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
