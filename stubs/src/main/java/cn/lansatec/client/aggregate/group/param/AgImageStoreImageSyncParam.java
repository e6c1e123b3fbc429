package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image sync cursor: images updated after lastSynTime
 * (or at it with a greater image id), of one store or all.
 */
@Data
public class AgImageStoreImageSyncParam {

    private Long lastSynTime;

    private String lastImageId;

    private String imageStoreId;
}
