package cn.lansatec.cwos.client.event.event;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the event bus's device image store change event: a device (deviceId) was bound
 * (type 1) to or unbound (type 2) from an image store (groupId).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DeviceGroupRefChangeEvent extends BaseEvent {

    private String deviceId;

    private String groupId;

    private Integer type;
}
