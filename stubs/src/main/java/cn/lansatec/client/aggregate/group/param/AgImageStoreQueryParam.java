package cn.lansatec.client.aggregate.group.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image store query: every filter that is set must
 * match; currentPage (from 1) and rowsOfPage apply to page only.
 */
@Data
public class AgImageStoreQueryParam {

    private String id;

    private List<String> ids;

    private String businessId;

    private Short type;

    private Integer currentPage = 1;

    private Integer rowsOfPage = 10;
}
