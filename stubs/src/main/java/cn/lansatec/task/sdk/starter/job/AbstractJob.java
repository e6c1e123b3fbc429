package cn.lansatec.task.sdk.starter.job;

import org.quartz.Job;

/**
 * Stand-in for the task SDK's job base class: a Quartz job that the SDK's job factory creates and
 * autowires from the Spring context (see QuartzTaskConfiguration).
 */
public abstract class AbstractJob implements Job {
}
