/*
 * Binds the pool settings under the prefix lansatec.executor.save-sync-log through
 * Lombok-generated setters; keys left out keep 0 or false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 保存同步日志线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.save-sync-log")
public class SaveSyncLogPoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
