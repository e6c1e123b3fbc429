package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's query of the feature of one image in a face group.
 */
@Data
public class AgImageFeatureQueryParam {

    private String imageId;

    private String groupId;
}
