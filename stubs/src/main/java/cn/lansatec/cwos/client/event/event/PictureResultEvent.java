package cn.lansatec.cwos.client.event.event;

import cn.lansatec.cwos.client.event.event.mode.ImageData;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the event bus's picture result event: the registration results a device reports
 * for the faces it pulled, and when it reported them.
 */
@Data
public class PictureResultEvent {

    private String deviceId;

    private Long reportTime;

    private List<ImageData> imageData;
}
