/*
 * Element of the include and exclude person lists in ImageStoreDetailResult; unlike in
 * AssociatedResult, the cron list here is a List.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 图库关联人员，有效期为该人员在图库中的有效期
 */
@Data
public class ImgStorePersonResult {

    private String id;

    private String name;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;
}
