package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image key.
 */
@Data
public class AgImageKeyParam {

    private String imageId;
}
