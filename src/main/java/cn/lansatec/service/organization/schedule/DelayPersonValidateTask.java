/*
 * Quartz job that asks the validity manager to run delayAddValidateTrigger each time it fires.
 * DisallowConcurrentExecution keeps a new firing from starting while the previous one is still
 * running. Any exception is logged by its message and swallowed, so the scheduler always sees the
 * run as finished.
 */
package cn.lansatec.service.organization.schedule;

import cn.lansatec.service.organization.service.CpImageStorePersonValidateManager;
import cn.lansatec.task.sdk.starter.job.AbstractJob;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@DisallowConcurrentExecution
public class DelayPersonValidateTask extends AbstractJob {
    private static final Logger log = LoggerFactory.getLogger(DelayPersonValidateTask.class);

    @Autowired
    private CpImageStorePersonValidateManager cpImageStorePersonValidateManager;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        log.info("DelayPersonValidateTask Start.");
        try{
            cpImageStorePersonValidateManager.delayAddValidateTrigger();
        }catch (Exception e){
            // Not rethrown, so the scheduler records no failure and the next scheduled run goes
            // ahead as usual.
            log.error("DelayPersonValidateTask Exception:{}", e.getMessage());
        }
        log.info("DelayPersonValidateTask End.");
    }
}
