/*
 * Quartz job that calls excuteDeleteDevicePerson on the device person sync manager each time it
 * fires. @DisallowConcurrentExecution keeps runs of this job detail from overlapping.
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
public class DeleteDevicePersonTask extends AbstractJob {

    private Logger logger = LoggerFactory.getLogger(DeleteDevicePersonTask.class);
    @Resource
    private DevicePersonSyncManager devicePersonSyncManager;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("DeleteDevicePersonTask start.");
        // Any Exception from the manager is caught here, so none of them reaches Quartz as a
        // JobExecutionException. Only the message is logged, without the stack trace, and the end
        // line is still written.
        try {
            devicePersonSyncManager.excuteDeleteDevicePerson();
        } catch (Exception e) {
            logger.error("DeleteDevicePersonTask Exception:{}",e.getMessage());
        }
        logger.info("DeleteDevicePersonTask end.");
    }
}
