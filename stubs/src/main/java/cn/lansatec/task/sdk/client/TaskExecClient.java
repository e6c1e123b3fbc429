package cn.lansatec.task.sdk.client;

import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the task SDK's execution client: hands out the in-process Quartz scheduler of the
 * given name.
 */
@Component
public class TaskExecClient {

    public Scheduler getScheduler(String schedulerName) {
        return SchedulerRepository.getInstance().lookup(schedulerName);
    }
}
