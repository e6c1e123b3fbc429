/*
 * Quartz job that calls executeHandleGroupFace on the transaction handler once per firing, with
 * info log lines before and after the call. @DisallowConcurrentExecution stops Quartz from
 * overlapping runs of this job detail.
 */
package cn.lansatec.service.organization.task;

import cn.lansatec.service.organization.service.CpImageStorePersonTxHandler;
import cn.lansatec.task.sdk.starter.job.AbstractJob;

import javax.annotation.Resource;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class HandleGroupFaceExceptionTask extends AbstractJob {
    /**
     * The logger is static, so a single instance is shared by every job instance Quartz creates,
     * instead of one logger per instance.
     */
    private static final Logger log = LoggerFactory.getLogger(HandleGroupFaceExceptionTask.class);
    @Resource
    private CpImageStorePersonTxHandler cpImageStorePersonTxHandler;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        log.info("HandleGroupFaceExceptionTask Start.");
        // Any Exception is caught and only its message is logged, so Quartz sees a normal
        // completion.
        try {
            cpImageStorePersonTxHandler.executeHandleGroupFace();
        } catch (Exception e) {
            log.error("HandleGroupFaceExceptionTask Exception:{}", e.getMessage());
        }
        log.info("HandleGroupFaceExceptionTask End.");
    }
}
