package cn.lansatec.task.sdk.starter.config.init.properties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the task SDK's Quartz settings: the scheduler's name and the jobs that the task
 * service registers on it at start, each a job class with its cron.
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.task.quartz")
public class QuartzTaskProperties {

    private String schedulerName = "organizationScheduler";

    private List<CronJob> jobs = new ArrayList<>();

    @Data
    public static class CronJob {

        private String jobClass;

        private String cron;
    }
}
