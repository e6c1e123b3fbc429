/*
 * Builds the "personImportExecutor" thread pool bean, with sizes and core-thread timeout read from
 * PersonImportTaskExecutorProperties. Tasks fill the core threads first, then the queue, and only
 * then start extra threads up to the maximum. With AbortPolicy, anything beyond that is refused
 * with an exception.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 人员导入任务线程池
 */

@Configuration
public class PersonImportTaskExecutor {

    @Autowired
    private PersonImportTaskExecutorProperties personImportTaskExecutorProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "personImportExecutor")
    public ThreadPoolTaskExecutor fileSaveExecutor(){
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(personImportTaskExecutorProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(personImportTaskExecutorProperties.isAllowCoreThreadTimeOut());
        // 最大线程数：线程池最大的线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        threadPoolTaskExecutor.setMaxPoolSize(personImportTaskExecutorProperties.getMaxPoolSize());
        // 缓冲队列：用来缓冲执行任务的队列
        threadPoolTaskExecutor.setQueueCapacity(personImportTaskExecutorProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("guard-control-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
