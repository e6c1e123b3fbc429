/*
 * Binds the device-group-change pool sizes and the core-thread timeout flag from
 * lansatec.executor.device-group-change. Unset values stay 0 and false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 设备图库绑定变更线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.device-group-change")
public class DeviceGroupChangePoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
