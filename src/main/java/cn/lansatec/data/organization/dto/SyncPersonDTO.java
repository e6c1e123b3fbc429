/*
 * Describes one image to push to devices after a store member change, with an optional old image
 * and old and new validity windows for updates.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 图库人员变更后待下发的图片。action 0-新增 1-更新 -1-移除。
 * 同一关联、同一图库、同一图片视为相等，与 action 无关，新增与移除合并时据此相互抵消
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = {"groupPersonRefId", "imageStoreId", "imageId"})
public class SyncPersonDTO {

    private String groupPersonRefId;

    private String imageStoreId;

    private String imageId;

    // Primitive, so an instance built with the no-arg constructor starts with action 0.
    private int action;

    private String oldImageId;

    private Long oldExpiryBeginDate;

    private Long oldExpiryEndDate;

    private Long newExpiryBeginDate;

    private Long newExpiryEndDate;

    // Leaves the old image and both validity windows null.
    public SyncPersonDTO(String groupPersonRefId, String imageStoreId, String imageId, int action) {
        this.groupPersonRefId = groupPersonRefId;
        this.imageStoreId = imageStoreId;
        this.imageId = imageId;
        this.action = action;
    }
}
