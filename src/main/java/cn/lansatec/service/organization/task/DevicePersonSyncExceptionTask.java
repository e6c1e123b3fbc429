/*
 * Quartz job that calls executeResyncTask on the device person sync manager each time it fires.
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
public class DevicePersonSyncExceptionTask extends AbstractJob {

    private Logger logger = LoggerFactory.getLogger(DevicePersonSyncExceptionTask.class);

    @Resource
    private DevicePersonSyncManager devicePersonSyncManager;


    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("DevicePersonSyncExceptionTask start.");
        // There is no try/catch around this call, unlike the other jobs here. An unchecked
        // exception from the resync propagates out of execute, and the end line is then not
        // logged.
        devicePersonSyncManager.executeResyncTask();
        logger.info("DevicePersonSyncExceptionTask end.");
    }
}
