package cn.lansatec.client.aggregate.application.param;

import lombok.Data;

/**
 * Stand-in for the aggregate application service's application-image-store link to delete.
 */
@Data
public class ApplicationImageStoreDeleteParam {

    private String applicationId;

    private String imageStoreId;
}
