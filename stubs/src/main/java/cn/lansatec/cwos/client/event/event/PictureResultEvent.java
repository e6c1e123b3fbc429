package cn.lansatec.cwos.client.event.event;

import cn.lansatec.cwos.client.event.event.mode.ImageData;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Stand-in for the event bus's picture result event: the registration results a device reports
 * for the faces it pulled, and when it reported them.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PictureResultEvent extends BaseEvent {

    private String deviceId;

    private Long reportTime;

    private List<ImageData> imageData;
}
