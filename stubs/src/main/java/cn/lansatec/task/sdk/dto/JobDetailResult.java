package cn.lansatec.task.sdk.dto;

import lombok.Data;

/**
 * Stand-in for the task SDK's job lookup result: the cron expression the job runs on.
 */
@Data
public class JobDetailResult {

    private String expression;
}
