/*
 * Registers three scheduled jobs when the application starts. The batch-import cron job is added
 * through TaskService on every start. The person-validity job is added directly to the Quartz
 * scheduler as a durable job with no trigger, and only if its key is not there yet. The
 * delayed-validity cron job is looked up first: it is added if missing, and its cron is updated if
 * the configured expression differs. Both cron expressions come from configuration with defaults
 * of every minute and every ten minutes.
 */
package cn.lansatec.service.organization.schedule;

import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.task.data.dto.param.TaskModifyParam;
import cn.lansatec.task.sdk.client.TaskExecClient;
import cn.lansatec.task.sdk.dto.JobDetailResult;
import cn.lansatec.task.sdk.starter.config.init.properties.QuartzTaskProperties;
import cn.lansatec.task.service.TaskService;

import com.alibaba.fastjson.JSON;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 定时任务首次启动配置处理器
 */
@Component
public class ScheduleTaskInitialize implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(ScheduleTaskInitialize.class);

    /**
     * The default fires at second 0 of every minute.
     */
    @Value("${job.person.batch-import.cron:0 0/1 * * * ?}")
    private String batchPersonImportJobCron;
    /**
     * The default fires every ten minutes, at minutes 0, 10, 20 and so on.
     */
    @Value("${group-person.syn.config.delay-handle-validate.cron:0 0/10 * * * ?}")
    private String delayHandleValidateCron;

    @Autowired
    private QuartzTaskProperties quartzTaskProperties;

    private static final String BATCH_PERSON_IMPORT_JOB = "QZ_PERSON_BATCH_IMPORT_JOB";

    @Autowired
    private TaskService taskService;


    @Autowired
    private TaskExecClient taskExecClient;



    /**
     * The steps run in sequence; only the second catches its own errors, so an exception from the
     * first stops the other two.
     */
    @Override
    public void run(String... args) throws Exception {
        // 批量导入定时器
        initBatchPersonImportTask();
        // 人员有效期同步下发任务
        initPersonValidateTask();
        //初始化延迟处理人员有效期定时任务
        initDelayPersonValidateTask();
    }

    /**
     * 批量导入定时器
     */
    private void initBatchPersonImportTask() {
        // Added on each start without first checking for an existing job, unlike the other two
        // jobs.
        TaskModifyParam taskModifyParam = new TaskModifyParam();
        taskModifyParam.setJobDescription("解析人员管理页面上传的批量导入文件，导入人员数据");
        taskModifyParam.setJobName("通用人员人员批量导入定时任务");
        taskModifyParam.setJobGroup(BATCH_PERSON_IMPORT_JOB);
        taskModifyParam.setClazz(PersonBatchImportTask.class);
        taskModifyParam.setRetry(false);
        taskModifyParam.setPriority(1);
        taskModifyParam.setStartTime(System.currentTimeMillis());
        taskModifyParam.setExpression(batchPersonImportJobCron);
        taskModifyParam.setNeedListener(true);
        taskService.addCronJob(taskModifyParam);
    }

    //人员有效期同步下发
    private void initPersonValidateTask() {
        try {
            Scheduler scheduler = taskExecClient.getScheduler(quartzTaskProperties.getSchedulerName());
            // The same name and group are passed to withIdentity below; they must match, or the
            // existence check would never find the job.
            JobKey jobKey = new JobKey("PERSON_VALIDATE_JOB_NAME", "QZ_PERSON_VALIDATE_JOB");
            boolean exist = scheduler.checkExists(jobKey);
            if (exist) {
                log.info("{},{}:已存在", "PERSON_VALIDATE_JOB_NAME", "QZ_PERSON_VALIDATE_JOB");
                return;
            }

            // storeDurably is needed because the job is added with no trigger; Quartz rejects a
            // non-durable job that has none. It waits idle until triggers are scheduled for it.
            JobDetail build = JobBuilder.newJob(PersonValidateTask.class)
                    .withIdentity("PERSON_VALIDATE_JOB_NAME", "QZ_PERSON_VALIDATE_JOB")
                    .storeDurably().withDescription("人员有效期同步下发任务").build();
            scheduler.addJob(build, false);
        } catch (SchedulerException e) {
            // Failure is only logged, so startup continues without this job.
            log.error("创建job失败:{}", e.getLocalizedMessage());
        }
    }

    /**
     * 初始化延迟处理人员有效期定时任务
     */
    private void initDelayPersonValidateTask() {

        TaskModifyParam taskModifyParam = new TaskModifyParam();
        taskModifyParam.setJobDescription("延迟处理人员有效期任务");
        taskModifyParam.setJobName("延迟处理人员有效期任务");
        taskModifyParam.setJobGroup("CP_DELAY_HANDLE_VALIDATE");
        taskModifyParam.setClazz(DelayPersonValidateTask.class);
        taskModifyParam.setRetry(false);
        taskModifyParam.setPriority(1);
        taskModifyParam.setStartTime(System.currentTimeMillis());
        taskModifyParam.setExpression(delayHandleValidateCron);
        taskModifyParam.setNeedListener(true);
        // Example: if the job exists with "0 0/10 * * * ?" and the configured value is "0 0/5 * *
        // * ?", only modifyJobTime runs. A matching expression returns early, while a failed
        // lookup or empty data falls through to addCronJob.
        LansatecResult<JobDetailResult> job = taskService.findJob(taskModifyParam);
        log.debug("initDelayPersonValidateTask job:[{}]", JSON.toJSONString(job));
        if (job.isSuccess()) {
            JobDetailResult jobDetailResult = job.getData();
            log.info("initDelayPersonValidateTask job success:[{}]", JSON.toJSONString(jobDetailResult));
            if (null != jobDetailResult) {
                if (taskModifyParam.getExpression().equals(jobDetailResult.getExpression())) {
                    return;
                }
                log.debug("initDelayPersonValidateTask job modifyJobTime");
                taskService.modifyJobTime(taskModifyParam);
                return;
            }
        }
        log.debug("initDelayPersonValidateTask job addCronJob");
        taskService.addCronJob(taskModifyParam);

    }
}
