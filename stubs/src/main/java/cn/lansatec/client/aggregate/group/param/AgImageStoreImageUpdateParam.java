package cn.lansatec.client.aggregate.group.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's status update of some images of one store: status is
 * a GroupModelStatusEnum code.
 */
@Data
public class AgImageStoreImageUpdateParam {

    private String imageStoreId;

    private List<String> imageIds;

    private Short status;
}
