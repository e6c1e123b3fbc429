/*
 * Links one person and image to an image store with a validity status.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 人员底图所在的图库；validStatus 为图库人员关联状态（0-有效期内 1-有效期外 -1-已移出图库）
 */
@Data
public class PersonGroupRelationsResult {

    private String personId;

    private String imageId;

    private String imageStoreId;

    /**
     * Holds -1 when the person was removed from the store, so a negative value does not mean
     * unset.
     */
    private Integer validStatus;
}
