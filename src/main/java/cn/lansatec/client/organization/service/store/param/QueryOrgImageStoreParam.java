/*
 * Filters for paging organization-to-image-store links: the fields of BaseOrgImageStoreParam plus
 * paging that starts at page 1 with 10 rows.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 查询组织与图库关联参数
 */
@Data
public class QueryOrgImageStoreParam {

    private String orgId;

    private String imageStoreId;

    private String applicationId;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
