package cn.lansatec.device.sdk.protocol.entity.v2proto.http.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: the reply to an update-feature request, one page
 * of features; endFlag 1 on the last page.
 */
@Data
public class UpdateFeatureResult {

    private String deviceId;

    private String groupId;

    private Integer currentPage;

    private Integer pagePize;

    private Integer totalPages;

    private Integer endFlag;

    private List<FeatureData> featureData;

    /** One feature: type 0 normal, 1 deleted; sequenceId is the person id. */
    @Data
    public static class FeatureData {

        private String faceId;

        private String feature;

        private Long sequenceId;

        private Long timestamp;

        private Integer type;
    }
}
