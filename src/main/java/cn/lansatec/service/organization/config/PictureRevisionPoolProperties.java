/*
 * Binds the pool settings under the prefix lansatec.executor.picture-revision through
 * Lombok-generated setters; keys left out stay 0 or false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 异步修图线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.picture-revision")
public class PictureRevisionPoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
