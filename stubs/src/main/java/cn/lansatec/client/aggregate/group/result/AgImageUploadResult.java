package cn.lansatec.client.aggregate.group.result;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's uploaded image: the id it assigned.
 */
@Data
public class AgImageUploadResult {

    private String id;
}
