package cn.lansatec.client.log.param;

/**
 * Stand-in for the portal log service's add request. Only SysLoginFeignClient names it, and no
 * code calls that client, so it has no fields.
 */
public class SysLogAddParam {
}
