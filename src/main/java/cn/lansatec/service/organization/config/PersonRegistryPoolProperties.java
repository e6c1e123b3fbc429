/*
 * Holds core size, maximum, queue capacity and core timeout bound from
 * lansatec.executor.person-registry for the personRegistryExecutor setup; unset keys stay 0 or
 * false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 人证比对事件的人员注册线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.person-registry")
public class PersonRegistryPoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
