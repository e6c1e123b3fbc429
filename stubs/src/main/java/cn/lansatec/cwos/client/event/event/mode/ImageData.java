package cn.lansatec.cwos.client.event.event.mode;

import lombok.Data;

/**
 * Stand-in for the event bus's registration result of one face on a device: the face (image) id,
 * its image store (group), the sync time the device pulled it with, and the result code
 * ("00000000" success) and message.
 */
@Data
public class ImageData {

    private String faceId;

    private String groupId;

    private Long lastUpdateTime;

    private String code;

    private String message;
}
