package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image store update: the fields left null stay as they
 * are.
 */
@Data
public class AgImageStoreEditParam {

    private String id;

    private String name;

    private Integer status;
}
