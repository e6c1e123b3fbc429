/*
 * Calls refreshHandleSynTaskLockExpireTime on the person sync manager on a Spring cron schedule.
 * The schedule is read from the group-person.syn.config.refresh-lock-expire-time.cron property,
 * with the default below used when that property is absent.
 */
package cn.lansatec.service.organization.task;

import cn.lansatec.service.organization.service.CpImageStorePersonSynManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class RefreshHandleSynTaskLockExpireTimeTask {
    private Logger logger = LoggerFactory.getLogger(RefreshHandleSynTaskLockExpireTimeTask.class);
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    /**
     * The default fires at seconds 0 and 30 of every minute, so the refresh runs twice a minute,
     * for example 10:00:00 and then 10:00:30.
     */
    @Scheduled(cron = "${group-person.syn.config.refresh-lock-expire-time.cron:0/30 * * * * ?}")
    public void execute() {
        logger.info("RefreshHandleSynTaskLockExpireTimeTask start");
        cpImageStorePersonSynManager.refreshHandleSynTaskLockExpireTime();
        logger.info("RefreshHandleSynTaskLockExpireTimeTask end");
    }
}
