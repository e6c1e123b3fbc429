/*
 * Quartz job that calls handleGroupPersonChange2 on the person manager once per firing, with a
 * start and an end log line around the call. @DisallowConcurrentExecution stops Quartz from
 * starting a second run of this job detail while one is still running, so an overlapping firing
 * waits instead of running in parallel.
 */
package cn.lansatec.service.organization.task;

import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.service.organization.service.CpImageStorePersonManager;
import cn.lansatec.task.sdk.starter.job.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class CpImageStoreImageSyncTask extends AbstractJob {

    private Logger logger = LoggerFactory.getLogger(CpImageStoreImageSyncTask.class);

    @Autowired
    private CpImageStorePersonManager cpImageStorePersonManager;


    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("CpImageStoreImageSyncTask start");
         // Only ServiceException is caught and logged, which lets the end line still be written;
         // any other exception leaves execute without it.
         try {
             cpImageStorePersonManager.handleGroupPersonChange2();
         } catch (ServiceException e) {
             logger.error("CpImageStoreImageSyncTask 同步失败：{0}",e);
         }
        logger.info("CpImageStoreImageSyncTask end");
    }
}
