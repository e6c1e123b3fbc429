/*
 * Installs itself from its constructor as Hystrix's concurrency strategy. Hystrix then passes each
 * command's work through wrapCallable before running it on a pool thread. The wrapper captures
 * RequestContextHolder state when the work is wrapped and swaps it in only for the duration of the
 * call.
 */
package cn.lansatec.service.organization.service.common;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import java.util.concurrent.Callable;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Hystrix 并发策略：把调用线程的请求属性带到 Hystrix 线程中，使远程调用仍能读取当前请求。
 * 创建时替换 Hystrix 已注册的并发策略，其它插件保持不变。
 */
public class RequestAttributeHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

    public RequestAttributeHystrixConcurrencyStrategy() {
        // The other four plugins are read before reset drops every registration and are registered
        // again afterwards; registering over an existing concurrency strategy would throw
        // IllegalStateException instead.
        HystrixPlugins plugins = HystrixPlugins.getInstance();
        HystrixCommandExecutionHook commandExecutionHook = plugins.getCommandExecutionHook();
        HystrixEventNotifier eventNotifier = plugins.getEventNotifier();
        HystrixMetricsPublisher metricsPublisher = plugins.getMetricsPublisher();
        HystrixPropertiesStrategy propertiesStrategy = plugins.getPropertiesStrategy();
        HystrixPlugins.reset();
        plugins = HystrixPlugins.getInstance();
        plugins.registerConcurrencyStrategy(this);
        plugins.registerCommandExecutionHook(commandExecutionHook);
        plugins.registerEventNotifier(eventNotifier);
        plugins.registerMetricsPublisher(metricsPublisher);
        plugins.registerPropertiesStrategy(propertiesStrategy);
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        // Captured when Hystrix wraps the work, not when it runs; outside a request this is null
        // and is carried as null.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        return () -> {
            RequestAttributes previous = RequestContextHolder.getRequestAttributes();
            RequestContextHolder.setRequestAttributes(requestAttributes);
            try {
                return callable.call();
            } finally {
                // Restoring in finally stops a reused pool thread from keeping this request's
                // attributes into the next command, even when the call throws.
                RequestContextHolder.setRequestAttributes(previous);
            }
        };
    }
}
