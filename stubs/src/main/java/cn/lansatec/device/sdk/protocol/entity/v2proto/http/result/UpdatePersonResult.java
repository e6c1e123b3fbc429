package cn.lansatec.device.sdk.protocol.entity.v2proto.http.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device SDK's v2 HTTP protocol: the reply to an update-person request, one page
 * of persons; endFlag 1 on the last page.
 */
@Data
public class UpdatePersonResult {

    private String deviceId;

    private String groupId;

    private Integer currentPage;

    private Integer pagePize;

    private Integer totalPages;

    private Integer endFlag;

    private List<PersonData> personDatas;

    /**
     * One person: type 0 normal, 1 deleted; status 1 valid, 0 not; sequenceId is the person id,
     * timestamp the last update of its image store link.
     */
    @Data
    public static class PersonData {

        private String userId;

        private String groupId;

        private String name;

        private String mobileNumber;

        private String createDate;

        private Integer userType;

        private Integer type;

        private Integer status;

        private Long sequenceId;

        private Long timestamp;

        private Long expiryBeginDate;

        private Long expiryEndDate;

        private String reserveInfo;

        private List<FaceData> faceData;

        private ImageData showImage;

        /** A recognition picture of the person. */
        @Data
        public static class FaceData {

            private String faceId;

            private String pictureUrl;
        }
    }

    /** The display picture of a person; image holds base64 data when imageType is 0. */
    @Data
    public static class ImageData {

        private String imageUrl;

        private Integer imageType;

        private String image;
    }
}
