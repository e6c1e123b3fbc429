/*
 * Registers ComponentOrganizationEventListener as a Spring bean. It is built with new, but the
 * container still injects its dependencies and manages its lifecycle.
 */
package cn.lansatec.service.organization.config;

import cn.lansatec.service.organization.listener.ComponentOrganizationEventListener;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description : 事件监听，把组件事件交给各自的处理器
 */
@Configuration
public class EventListenerConfig {

    @Bean
    public ComponentOrganizationEventListener componentOrganizationEventListener() {
        return new ComponentOrganizationEventListener();
    }
}
