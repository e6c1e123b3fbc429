package cn.lansatec.cwos.client.event.event;

import cn.lansatec.cwos.client.event.event.mode.CardData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the event bus's person-card compare event: a device of a business's application
 * compared a spot (live) picture with an identity card (compareResult 1 when they match), with the
 * card's data and the stored path of the spot picture.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PersonCardCompareEvent extends BaseEvent {

    private String businessId;

    private String applicationId;

    private String deviceId;

    private Integer compareResult;

    private String spotImagePath;

    private CardData cardData;
}
