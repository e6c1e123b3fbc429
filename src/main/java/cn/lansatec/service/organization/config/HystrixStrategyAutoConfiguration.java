/*
 * Registers RequestAttributeHystrixConcurrencyStrategy as the HystrixConcurrencyStrategy bean.
 * Because of @ConditionalOnClass, the whole configuration is skipped, and no bean is defined, when
 * Hystrix is not on the classpath.
 */
package cn.lansatec.service.organization.config;

import cn.lansatec.service.organization.service.common.RequestAttributeHystrixConcurrencyStrategy;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(value = {Hystrix.class})
public class HystrixStrategyAutoConfiguration {

    /**
     * 自定义Hystrix并发策略
     * */
    @Bean
    public HystrixConcurrencyStrategy hystrixConcurrencyStrategy(){
        return new RequestAttributeHystrixConcurrencyStrategy();
    }


}
