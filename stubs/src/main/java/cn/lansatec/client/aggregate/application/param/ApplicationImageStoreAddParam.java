package cn.lansatec.client.aggregate.application.param;

import lombok.Data;

/**
 * Stand-in for the aggregate application service's application-image-store link to add.
 */
@Data
public class ApplicationImageStoreAddParam {

    private String applicationId;

    private String imageStoreId;
}
