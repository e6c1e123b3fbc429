package cn.lansatec.task.data.dto.param;

import lombok.Data;

/**
 * Stand-in for the task service's job parameters: a cron job's name, group, class and cron, with
 * its start time and priority. retry and needListener are kept but not acted on by the stand-in.
 */
@Data
public class TaskModifyParam {

    private String jobName;

    private String jobGroup;

    private String jobDescription;

    private Class<?> clazz;

    private Boolean retry;

    private Integer priority;

    private Long startTime;

    private String expression;

    private Boolean needListener;
}
