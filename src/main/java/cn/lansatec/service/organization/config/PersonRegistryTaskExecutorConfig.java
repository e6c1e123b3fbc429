/*
 * Registers the personRegistryExecutor thread pool bean, sized from PersonRegistryPoolProperties,
 * whose threads carry the person-registry-pool- prefix; callers obtain the pool by that bean name.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 人证比对事件的人员注册
 */
@Configuration
public class PersonRegistryTaskExecutorConfig {

    @Autowired
    private PersonRegistryPoolProperties personRegistryPoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "personRegistryExecutor")
    public ThreadPoolTaskExecutor personRegistryExecutor(){
        // Per ThreadPoolExecutor rules, a task gets a core thread if one is free, else a queue
        // slot, and extra threads up to the maximum start only when the queue is full; beyond that
        // it is rejected. Properties left unset read 0, and a maximum of 0 or below the core size
        // makes startup fail.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(personRegistryPoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(personRegistryPoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(personRegistryPoolProperties.getMaxPoolSize());
        // 缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(personRegistryPoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("person-registry-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
