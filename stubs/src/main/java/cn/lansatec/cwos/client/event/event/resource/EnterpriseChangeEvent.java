package cn.lansatec.cwos.client.event.event.resource;

import cn.lansatec.cwos.client.event.event.BaseEvent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the event bus's enterprise change event: which enterprise (business) changed, its
 * name, and how (a BusinessChangeEnum code).
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class EnterpriseChangeEvent extends BaseEvent {

    private String businessId;

    private String businessName;

    private String change;
}
