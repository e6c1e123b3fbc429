package cn.lansatec.client.aggregate.group.param;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image store creation: id, name, type, owning business
 * and source application.
 */
@Data
public class AgImageStoreAddParam {

    private String id;

    private String name;

    private Short type;

    private String businessId;

    private String sourceApplicationId;
}
