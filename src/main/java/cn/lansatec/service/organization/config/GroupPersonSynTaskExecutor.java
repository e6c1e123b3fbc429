/*
 * Builds a Spring thread pool exposed as the bean groupPersonSynExecutor. It takes core size,
 * maximum size, queue capacity and core-thread timeout from the injected pool properties, and
 * consumers inject the pool by that bean name.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 图库人员同步任务消费
 */
@Configuration
public class GroupPersonSynTaskExecutor {

    @Autowired
    private GroupPersonSynPoolProperties groupPersonSynPoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "groupPersonSynExecutor")
    public ThreadPoolTaskExecutor groupPersonSynTaskExecutor(){
        // A task takes a free core thread first, then waits in the queue, and threads beyond the
        // core start only once the queue is full; past the maximum it is rejected. Unset
        // properties bind as 0, and a maximum of 0 or below the core size makes startup fail.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(groupPersonSynPoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(groupPersonSynPoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(groupPersonSynPoolProperties.getMaxPoolSize());
        // 缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(groupPersonSynPoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("group-person-syn-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
