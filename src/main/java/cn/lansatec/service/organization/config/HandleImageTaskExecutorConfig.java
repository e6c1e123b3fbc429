/*
 * Creates the handleImageTaskExecutor thread pool bean from HandleImagePoolProperties, so work
 * handed to that bean runs on threads prefixed handle-image-pool- within the configured limits.
 */
package cn.lansatec.service.organization.config;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @Description : 图库图片入库、移除
 */
@Configuration
public class HandleImageTaskExecutorConfig {

    @Autowired
    private HandleImagePoolProperties handleImagePoolProperties;

    /**
     * <p>Method Description : 配置线程池</p>
     *
     */
    @Bean(name = "handleImageTaskExecutor")
    public ThreadPoolTaskExecutor handleImageTaskExecutor(){
        // Submissions fill core threads, then the queue, and only a full queue lets threads grow
        // toward the maximum; after that AbortPolicy refuses them. Unbound settings stay 0, and a
        // maximum of 0 or under the core size aborts pool creation at startup.
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // 核心线程数
        threadPoolTaskExecutor.setCorePoolSize(handleImagePoolProperties.getCorePoolSize());
        // 允许核心线程超时剔除
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(handleImagePoolProperties.isAllowCoreThreadTimeOut());
        // 最大线程数
        threadPoolTaskExecutor.setMaxPoolSize(handleImagePoolProperties.getMaxPoolSize());
        // 缓冲队列
        threadPoolTaskExecutor.setQueueCapacity(handleImagePoolProperties.getQueueCapacity());
        // 线程前缀
        threadPoolTaskExecutor.setThreadNamePrefix("handle-image-pool-");
        // 拒绝策略：任务无法处理时抛出异常
        threadPoolTaskExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.AbortPolicy());
        // 初始化
        threadPoolTaskExecutor.initialize();
        return threadPoolTaskExecutor;
    }

}
