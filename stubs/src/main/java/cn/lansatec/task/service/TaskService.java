package cn.lansatec.task.service;

import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.task.data.dto.param.TaskModifyParam;
import cn.lansatec.task.sdk.client.TaskExecClient;
import cn.lansatec.task.sdk.dto.JobDetailResult;
import cn.lansatec.task.sdk.starter.config.init.properties.QuartzTaskProperties;

import java.util.Date;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the task service: adds, finds and reschedules cron jobs on the in-process Quartz
 * scheduler. A job and its trigger are both keyed by the param's jobName and jobGroup.
 */
@Component
public class TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskService.class);

    private static final String FAILED = "50000000";

    @Autowired
    private TaskExecClient taskExecClient;

    @Autowired
    private QuartzTaskProperties quartzTaskProperties;

    public LansatecResult<Boolean> addCronJob(TaskModifyParam param) {
        JobDetail jobDetail = JobBuilder.newJob(param.getClazz().asSubclass(Job.class))
                .withIdentity(param.getJobName(), param.getJobGroup()).withDescription(param.getJobDescription()).build();
        try {
            scheduler().scheduleJob(jobDetail, cronTrigger(param));
            return LansatecResult.success(true);
        } catch (SchedulerException e) {
            log.error("add cron job {}.{} failed: {}", param.getJobGroup(), param.getJobName(), e.getMessage());
            return LansatecResult.fail(FAILED, e.getMessage());
        }
    }

    public LansatecResult<JobDetailResult> findJob(TaskModifyParam param) {
        try {
            if (!scheduler().checkExists(JobKey.jobKey(param.getJobName(), param.getJobGroup()))) {
                return LansatecResult.success(null);
            }
            Trigger trigger = scheduler().getTrigger(TriggerKey.triggerKey(param.getJobName(), param.getJobGroup()));
            JobDetailResult result = new JobDetailResult();
            if (trigger instanceof CronTrigger) {
                result.setExpression(((CronTrigger) trigger).getCronExpression());
            }
            return LansatecResult.success(result);
        } catch (SchedulerException e) {
            return LansatecResult.fail(FAILED, e.getMessage());
        }
    }

    public LansatecResult<Boolean> modifyJobTime(TaskModifyParam param) {
        try {
            TriggerKey triggerKey = TriggerKey.triggerKey(param.getJobName(), param.getJobGroup());
            return LansatecResult.success(scheduler().rescheduleJob(triggerKey, cronTrigger(param)) != null);
        } catch (SchedulerException e) {
            log.error("modify cron job {}.{} failed: {}", param.getJobGroup(), param.getJobName(), e.getMessage());
            return LansatecResult.fail(FAILED, e.getMessage());
        }
    }

    private Trigger cronTrigger(TaskModifyParam param) {
        return TriggerBuilder.newTrigger().withIdentity(param.getJobName(), param.getJobGroup())
                .forJob(param.getJobName(), param.getJobGroup()).startAt(new Date(param.getStartTime()))
                .withPriority(param.getPriority()).withSchedule(CronScheduleBuilder.cronSchedule(param.getExpression())).build();
    }

    private Scheduler scheduler() {
        return taskExecClient.getScheduler(quartzTaskProperties.getSchedulerName());
    }
}
