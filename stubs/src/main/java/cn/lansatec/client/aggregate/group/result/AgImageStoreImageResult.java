package cn.lansatec.client.aggregate.group.result;

import lombok.Data;

/**
 * Stand-in for the aggregate group service's image of a store: status is a GroupModelStatusEnum
 * code, isDel a DelStatusEnum code.
 */
@Data
public class AgImageStoreImageResult {

    private String imageId;

    private String imageStoreId;

    private Short gender;

    private Integer age;

    private Long groupTime;

    private Short isDel;

    private Short status;

    private String errorMessage;

    private Long lastUpdateTime;
}
