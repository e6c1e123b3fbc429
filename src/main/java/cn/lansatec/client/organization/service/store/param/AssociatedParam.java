/*
 * Element of BaseImageStoreParam.includePersons; its read form, AssociatedResult, keeps the cron
 * list as a single String.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 图库关联对象参数，objectId 为关联对象id，有效期为毫秒时间戳，validDateCron 为有效时段cron列表
 */
@Data
public class AssociatedParam {

    private String objectId;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private List<String> validDateCron;
}
