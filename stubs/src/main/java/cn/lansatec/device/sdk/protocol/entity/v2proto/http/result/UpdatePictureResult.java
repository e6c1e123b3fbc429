package cn.lansatec.device.sdk.protocol.entity.v2proto.http.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: the reply to an update-picture request, one page
 * of pictures; endFlag 1 on the last page.
 */
@Data
public class UpdatePictureResult {

    private String deviceId;

    private String groupId;

    private Integer currentPage;

    private Integer pageSize;

    private Integer endFlag;

    private List<ImageData> imageData;

    /** One picture: type 0 normal, 1 deleted; sequenceId is the person id. */
    @Data
    public static class ImageData {

        private String faceId;

        private String pictureUrl;

        private Long sequenceId;

        private Long timestamp;

        private Integer type;
    }
}
