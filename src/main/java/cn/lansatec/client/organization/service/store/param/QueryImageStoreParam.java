/*
 * Input to both CpImageStoreService.page and list; the store id and the org id each come in a
 * single and a list form.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 查询图库参数，可按部门、人员、标签筛选图库
 */
@Data
public class QueryImageStoreParam {

    private String id;

    private List<String> ids;

    private Short type;

    private String businessId;

    private String orgId;

    private List<String> orgIds;

    private List<String> personIds;

    private List<String> labelIds;

    /**
     * When these are unset, the defaults of page 1 and 10 rows apply.
     */
    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
