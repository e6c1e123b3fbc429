/*
 * Input to CpImageStorePersonService.batchBind, which reports the result for each person in
 * BatchBindImageStorePersonResult; all ids in personIds share the single window and cron list.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 人员批量绑定到图库参数；nullDateIsLongTerm 为 false 且有效期不全时，沿用图库的有效期
 */
@Data
public class BatchBindImageStorePersonParam {

    private String imageStoreId;

    private List<String> personIds;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;

    /**
     * Unlike BaseImageStoreParam, this flag has no default, so it stays null when unset.
     */
    private Boolean nullDateIsLongTerm;
}
