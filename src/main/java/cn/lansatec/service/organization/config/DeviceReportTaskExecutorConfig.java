/*
 * Builds the deviceReportTaskExecutor bean from DeviceReportPoolProperties. Tasks first take core
 * threads, then fill the bounded queue, and only then grow the pool toward its maximum. When all
 * threads are busy and the queue is full, AbortPolicy rejects the task with an exception to the
 * caller.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 设备上报注册结果
 */
@Configuration
public class DeviceReportTaskExecutorConfig {

    @Autowired
    private DeviceReportPoolProperties deviceReportPoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "deviceReportTaskExecutor")
    public ThreadPoolTaskExecutor deviceReportTaskExecutor(){
        // Example: with core 4, queue 50 and max 8, tasks 5 to 54 wait in the queue. Tasks 55 to
        // 58 start extra threads, and task 59 is rejected while all of them are still pending.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(deviceReportPoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(deviceReportPoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(deviceReportPoolProperties.getMaxPoolSize());
        // 缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(deviceReportPoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("device-report-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
