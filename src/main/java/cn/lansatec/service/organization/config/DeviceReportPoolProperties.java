/*
 * Binds the device-report pool sizes and the core-thread timeout flag from
 * lansatec.executor.device-report. Unset values stay 0 and false.
 */
package cn.lansatec.service.organization.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 设备上报注册结果线程池配置
 */
@Data
@Component
@ConfigurationProperties(prefix = "lansatec.executor.device-report")
public class DeviceReportPoolProperties {

    private int corePoolSize;

    private int maxPoolSize;

    private int queueCapacity;

    private boolean allowCoreThreadTimeOut;
}
