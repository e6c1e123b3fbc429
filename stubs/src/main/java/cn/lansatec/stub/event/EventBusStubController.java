package cn.lansatec.stub.event;

import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cwos.client.event.event.BaseEvent;
import cn.lansatec.cwos.client.event.handler.EventListener;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the event bus (Kafka in production): POST /events/{EventSimpleName} with the event
 * as JSON reads it into the BaseEvent of that simple name and delivers it to every EventListener
 * bean, in this request's thread; a listener's exception reaches the caller.
 */
@RestController
public class EventBusStubController {

    private final Map<String, Class<?>> eventTypes = new HashMap<>();

    private final List<EventListener> listeners;

    private final ObjectMapper objectMapper;

    public EventBusStubController(List<EventListener> listeners, ObjectMapper objectMapper) {
        this.listeners = listeners;
        this.objectMapper = objectMapper;
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(BaseEvent.class));
        for (BeanDefinition definition : scanner.findCandidateComponents(BaseEvent.class.getPackage().getName())) {
            Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), getClass().getClassLoader());
            eventTypes.put(type.getSimpleName(), type);
        }
    }

    @PostMapping("/events/{eventName}")
    public LansatecResult<Integer> publish(@PathVariable String eventName, @RequestBody JsonNode body) throws IOException {
        Class<?> type = eventTypes.get(eventName);
        if (type == null) {
            return LansatecResult.fail("40400001", "unknown event " + eventName);
        }
        BaseEvent event = (BaseEvent) objectMapper.treeToValue(body, type);
        for (EventListener listener : listeners) {
            listener.messageListener(event);
        }
        return LansatecResult.success(listeners.size());
    }
}
