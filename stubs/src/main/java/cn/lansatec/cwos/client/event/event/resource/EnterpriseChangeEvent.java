package cn.lansatec.cwos.client.event.event.resource;

import lombok.Data;

/**
 * Stand-in for the event bus's enterprise change event: which enterprise (business) changed, its
 * name, and how (a BusinessChangeEnum code).
 */
@Data
public class EnterpriseChangeEvent {

    private String businessId;

    private String businessName;

    private String change;
}
