package cn.lansatec.cwos.client.event.handler;

import cn.lansatec.cwos.client.event.event.BaseEvent;

/**
 * Stand-in for the event bus's listener: a bean that receives every event the bus delivers.
 */
public interface EventListener {

    void messageListener(BaseEvent baseEvent) throws RuntimeException;
}
