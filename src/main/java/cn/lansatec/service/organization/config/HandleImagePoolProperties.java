/*
 * Binds the pool settings under the prefix lansatec.executor.handle-image through Lombok-generated
 * setters; any key left unset stays 0 or false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 图库图片处理线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.handle-image")
public class HandleImagePoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
