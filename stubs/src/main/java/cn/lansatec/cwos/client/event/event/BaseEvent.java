package cn.lansatec.cwos.client.event.event;

/**
 * Stand-in for the event bus's base type of every event it carries.
 */
public abstract class BaseEvent {
}
