package cn.lansatec.cloud.page;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform framework's page of results: the rows, the page asked for and the
 * total row count (and from them the page count).
 */
@Data
@NoArgsConstructor
public class LansatecPageAble<T> {

    private List<T> datas;

    private int currentPage;

    private int pageSize;

    private long totalRows;

    /** The rows may be of a subtype of T, as a page of the detailed rows of a query. */
    @SuppressWarnings("unchecked")
    public LansatecPageAble(List<? extends T> datas, LansatecPageInfo page, long totalRows) {
        this.datas = (List<T>) datas;
        this.currentPage = page.getCurrentPage();
        this.pageSize = page.getPageSize();
        this.totalRows = totalRows;
    }

    public long getTotalPages() {
        return pageSize > 0 ? (totalRows + pageSize - 1) / pageSize : 0;
    }
}
