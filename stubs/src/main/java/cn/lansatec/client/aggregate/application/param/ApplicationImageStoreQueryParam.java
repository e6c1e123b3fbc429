package cn.lansatec.client.aggregate.application.param;

import lombok.Data;

/**
 * Stand-in for the aggregate application service's query of the applications linked to an image
 * store.
 */
@Data
public class ApplicationImageStoreQueryParam {

    private String imageStoreId;
}
