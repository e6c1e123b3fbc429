package cn.lansatec.client.resource.application.param;

import lombok.Data;

/**
 * Stand-in for the resource service's application query: by owning business and CommonStatusEnum
 * status.
 */
@Data
public class ApplicationQueryParam {

    private String businessId;

    private Short status;
}
