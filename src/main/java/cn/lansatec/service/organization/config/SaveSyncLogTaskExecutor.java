/*
 * Creates the "saveSyncLogExecutor" thread pool bean for saving synchronisation logs, with core
 * size, maximum size, queue capacity and core-thread timeout taken from SaveSyncLogPoolProperties.
 * The pool is initialised before it is returned, so it can take tasks as soon as it is injected.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 保存同步日志
 */
@Configuration
public class SaveSyncLogTaskExecutor {

    @Autowired
    private SaveSyncLogPoolProperties saveSyncLogPoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "saveSyncLogExecutor")
    public ThreadPoolTaskExecutor saveSyncLogTaskExecutor(){
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(saveSyncLogPoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(saveSyncLogPoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数：线程池最大的线程数，只有在缓冲队列满了之后才会申请超过核心线程数的线程
        threadPoolTaskExecutor.setMaxPoolSize(saveSyncLogPoolProperties.getMaxPoolSize());
        // 缓冲队列：用来缓冲执行任务的队列
        threadPoolTaskExecutor.setQueueCapacity(saveSyncLogPoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("sync-log-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
