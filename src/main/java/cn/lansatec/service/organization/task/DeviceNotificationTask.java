/*
 * Quartz job that calls excuteNotifyDevice on the device person sync manager each time it fires.
 * @DisallowConcurrentExecution keeps runs of this job detail from overlapping.
 */
package cn.lansatec.service.organization.task;

import cn.lansatec.service.organization.service.DevicePersonSyncManager;
import cn.lansatec.task.sdk.starter.job.AbstractJob;

import javax.annotation.Resource;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class DeviceNotificationTask extends AbstractJob {

    private Logger logger = LoggerFactory.getLogger(DeviceNotificationTask.class);
    @Resource
    private DevicePersonSyncManager devicePersonSyncManager;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The start and end lines are written at debug level, so with the logger set to info or
        // above only failures show up in the log.
        logger.debug("DeviceNotificationTask Start.");
        // Exceptions are caught and only their message is logged, so the job returns normally to
        // Quartz.
        try {
            devicePersonSyncManager.excuteNotifyDevice();
        } catch (Exception e) {
            logger.error("DeviceNotificationTask Exception:{}",e.getMessage());
        }
        logger.debug("DeviceNotificationTask End.");
    }
}
