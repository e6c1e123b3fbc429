/*
 * Calls the person sync manager's checkHandleSynTaskException on a Spring cron schedule and writes
 * a log line before and after the call. The schedule is read from the
 * group-person.syn.config.check-handle.cron property, and the default written below is used when
 * that property is absent.
 */
package cn.lansatec.service.organization.task;

import cn.lansatec.service.organization.service.CpImageStorePersonSynManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class CheckHandleSynTaskExceptionTask {
    private Logger logger = LoggerFactory.getLogger(CheckHandleSynTaskExceptionTask.class);
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    /**
     * The default has six fields with seconds first, so it fires at second 0 of every second
     * minute, for example 10:00:00 and then 10:02:00.
     */
    @Scheduled(cron = "${group-person.syn.config.check-handle.cron:0 */2 * * * ?}")
    public void execute() {
        logger.info("RefreshHandleSynTaskLockExpireTimeTask start");
        cpImageStorePersonSynManager.checkHandleSynTaskException();
        logger.info("RefreshHandleSynTaskLockExpireTimeTask end");
    }
}
