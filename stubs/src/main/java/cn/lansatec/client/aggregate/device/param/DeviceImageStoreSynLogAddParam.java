package cn.lansatec.client.aggregate.device.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the aggregate device service's record of what a device pulled from an image store
 * (group): one entry per face, with the person when known and the pull type (0 normal, 1 deleted).
 */
@Data
public class DeviceImageStoreSynLogAddParam {

    private String deviceId;

    private String groupId;

    private List<ImageData> imageData;

    /**
     * One pulled face.
     */
    @Data
    public static class ImageData {

        private String personId;

        private String faceId;

        private Short type;

        private Long notifyTime;
    }
}
