/*
 * Quartz job that reads a string from its trigger's data map under VALIDATE_TRIGGER_KEY and passes
 * it to the validity manager's syncDataToGroup. Because Quartz creates the instance itself, the
 * constructor asks ContextAwareHolder to inject the manager.
 */
package cn.lansatec.service.organization.schedule;

import cn.lansatec.service.organization.service.CpImageStorePersonValidateManager;
import cn.lansatec.task.sdk.starter.config.context.ContextAwareHolder;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PersonValidateTask implements Job {
    private static final Logger log = LoggerFactory.getLogger(PersonValidateTask.class);

    @Autowired
    private CpImageStorePersonValidateManager cpImageStorePersonValidateManager;

    public PersonValidateTask() {
        // Quartz 直接实例化任务，需手动注入依赖
        ContextAwareHolder.autowireBean(this);
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        Trigger trigger = context.getTrigger();
        // Data is read from the trigger rather than the job, so each trigger fired against this
        // one job carries its own payload.
        JobDataMap jobDataMap = trigger.getJobDataMap();
        String data = jobDataMap.getString("VALIDATE_TRIGGER_KEY");
        log.info("PersonValidateTask time:{},data:{}", trigger.getStartTime(),data);
        // Exceptions are not caught here and go straight to Quartz.
        cpImageStorePersonValidateManager.syncDataToGroup(data);
    }
}
