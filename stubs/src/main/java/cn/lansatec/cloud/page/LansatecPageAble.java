package cn.lansatec.cloud.page;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the platform framework's page of results: the rows, the page asked for and the
 * total row count.
 */
@Data
public class LansatecPageAble<T> {

    private List<T> datas;

    private int currentPage;

    private int pageSize;

    private long totalRows;

    public LansatecPageAble(List<T> datas, LansatecPageInfo page, long totalRows) {
        this.datas = datas;
        this.currentPage = page.getCurrentPage();
        this.pageSize = page.getPageSize();
        this.totalRows = totalRows;
    }
}
