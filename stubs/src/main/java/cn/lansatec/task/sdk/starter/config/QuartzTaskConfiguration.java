package cn.lansatec.task.sdk.starter.config;

import cn.lansatec.task.sdk.starter.config.init.properties.QuartzTaskProperties;

import java.util.ArrayList;
import java.util.List;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.spi.TriggerFiredBundle;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Stand-in for the task SDK's starter: an in-process Quartz scheduler (RAM job store) whose job
 * factory autowires each job it creates, with the cron jobs listed under lansatec.task.quartz.jobs
 * registered on it at start, as the task service would register them.
 */
@Configuration
public class QuartzTaskConfiguration {

    @Bean
    public SchedulerFactoryBean taskSchedulerFactory(QuartzTaskProperties properties,
            AutowireCapableBeanFactory beanFactory) throws ClassNotFoundException {
        SchedulerFactoryBean factory = new SchedulerFactoryBean();
        factory.setSchedulerName(properties.getSchedulerName());
        factory.setExposeSchedulerInRepository(true);
        factory.setJobFactory(new SpringBeanJobFactory() {
            @Override
            protected Object createJobInstance(TriggerFiredBundle bundle) throws Exception {
                Object job = super.createJobInstance(bundle);
                beanFactory.autowireBean(job);
                return job;
            }
        });
        List<JobDetail> jobDetails = new ArrayList<>();
        List<Trigger> triggers = new ArrayList<>();
        for (QuartzTaskProperties.CronJob cronJob : properties.getJobs()) {
            Class<?> jobClass = Class.forName(cronJob.getJobClass());
            JobDetail jobDetail = JobBuilder.newJob(jobClass.asSubclass(Job.class))
                    .withIdentity(jobClass.getSimpleName()).storeDurably().build();
            jobDetails.add(jobDetail);
            triggers.add(TriggerBuilder.newTrigger().forJob(jobDetail).withIdentity(jobClass.getSimpleName())
                    .withSchedule(CronScheduleBuilder.cronSchedule(cronJob.getCron())).build());
        }
        factory.setJobDetails(jobDetails.toArray(new JobDetail[0]));
        factory.setTriggers(triggers.toArray(new Trigger[0]));
        return factory;
    }
}
