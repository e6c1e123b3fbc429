package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image store key.
 */
@Data
public class AgImageStoreKeyParam {

    private String id;
}
