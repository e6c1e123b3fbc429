/*
 * Quartz job that calls executeUnbindDeviceImageStore on the device person sync manager each time
 * it fires. @DisallowConcurrentExecution prevents overlapping runs of this job detail.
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
public class UnbindDeviceImageStoreTask extends AbstractJob {
    private Logger logger = LoggerFactory.getLogger(UnbindDeviceImageStoreTask.class);
    @Resource
    private DevicePersonSyncManager devicePersonSyncManager;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The start and end lines are at debug level, so they are hidden when the logger is set to
        // info or above.
        logger.debug("UnbindDeviceImageStoreTask Start.");
        // Any Exception is caught and only its message is logged, so execute returns normally and
        // Quartz receives no JobExecutionException.
        try {
            devicePersonSyncManager.executeUnbindDeviceImageStore();
        } catch (Exception e) {
            logger.error("UnbindDeviceImageStoreTask Exception:{}",e.getMessage());
        }
        logger.debug("UnbindDeviceImageStoreTask End.");
    }
}
