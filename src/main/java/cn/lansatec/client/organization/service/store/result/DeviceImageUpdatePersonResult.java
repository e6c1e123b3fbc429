/*
 * Row in the pages returned by getDeviceImageUpdatePersonInfo and getDeviceUpdatePersonInfo,
 * bundling the person's store link, validity window, identity fields and pictures. The FaceData
 * entries and the single ImageData are nested static classes, so each gets its own Lombok
 * accessors.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 设备拉取的图库人员；type 0-正常 1-删除，status 1-正常 0-无效，sequenceId 为人员ID，timestamp 为图库人员关联更新时间
 */
@Data
public class DeviceImageUpdatePersonResult {

    private String personId;

    private String imageStoreId;

    private Integer type;

    private Integer status;

    private Long sequenceId;

    private Long timestamp;

    private Long expiryBeginDate;

    private Long expiryEndDate;

    private String reserveInfo;

    private String name;

    private String mobileNumber;

    private String createDate;

    private Integer user_type;

    /**
     * This is a list, so one person can carry several recognition pictures.
     */
    private List<FaceData> faceData;

    private ImageData showImage;

    /**
     * 识别照
     */
    @Data
    public static class FaceData {

        private String faceId;

        private String pictureUrl;
    }

    /**
     * 展示照；imageType 0 时 image 为 base64 图片
     */
    @Data
    public static class ImageData {

        private String imageUrl;

        private Integer imageType;

        private String image;
    }
}
