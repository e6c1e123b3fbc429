package cn.lansatec.client.aggregate.application.result;

import lombok.Data;

/**
 * Stand-in for the aggregate application service's application linked to an image store.
 */
@Data
public class ApplicationImageStoreQueryResult {

    private String applicationId;

    private String applicationName;
}
