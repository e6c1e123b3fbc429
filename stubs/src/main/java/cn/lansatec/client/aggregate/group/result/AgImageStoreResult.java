package cn.lansatec.client.aggregate.group.result;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image store: status is a SyncStatusEnum code, times in
 * milliseconds.
 */
@Data
public class AgImageStoreResult {

    private String id;

    private String name;

    private Short type;

    private String businessId;

    private String sourceApplicationId;

    private Integer status;

    private Long createTime;

    private Long lastUpdateTime;
}
