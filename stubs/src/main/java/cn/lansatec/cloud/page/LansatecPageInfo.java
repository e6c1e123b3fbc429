package cn.lansatec.cloud.page;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the platform framework's page request: page number (from 1) and page size.
 */
@Data
@NoArgsConstructor
public class LansatecPageInfo {

    private int currentPage = 1;

    private int pageSize = 10;

    public LansatecPageInfo(int currentPage, int pageSize) {
        this.currentPage = currentPage;
        this.pageSize = pageSize;
    }
}
