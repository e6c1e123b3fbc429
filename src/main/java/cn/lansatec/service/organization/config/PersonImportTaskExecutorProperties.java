/*
 * Binds the pool settings under the prefix lansatec.executor.person-import via Lombok-generated
 * setters; unset keys keep the defaults 0 and false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 人员导入线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.person-import")
public class PersonImportTaskExecutorProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
