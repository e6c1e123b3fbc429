/*
 * Read form of AssociatedParam; validDateCron is a single String here, not a List, so callers have
 * to parse it before use.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 图库关联对象，objectId 为关联对象id，validDateCron 为有效时段cron列表的JSON
 */
@Data
public class AssociatedResult {

    private String objectId;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private String validDateCron;
}
