/*
 * Builds the deviceGroupChangeTaskExecutor bean from DeviceGroupChangePoolProperties. Tasks first
 * take core threads, then fill the bounded queue, and only then grow the pool toward its maximum.
 * Once threads and queue are all full, AbortPolicy rejects the task and Spring's executor throws
 * TaskRejectedException to the submitter.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 设备图库绑定变更
 */
@Configuration
public class DeviceGroupChangeTaskExecutorConfig {

    @Autowired
    private DeviceGroupChangePoolProperties deviceGroupChangePoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "deviceGroupChangeTaskExecutor")
    public ThreadPoolTaskExecutor deviceGroupChangeTaskExecutor(){
        // Example: with core 2, queue 100 and max 10, at most 2 threads run until 100 tasks are
        // waiting. Only then do extra threads start, up to 10.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(deviceGroupChangePoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(deviceGroupChangePoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(deviceGroupChangePoolProperties.getMaxPoolSize());
        // 缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(deviceGroupChangePoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("device-group-change-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
