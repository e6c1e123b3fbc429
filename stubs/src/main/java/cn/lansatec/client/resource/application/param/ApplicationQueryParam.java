package cn.lansatec.client.resource.application.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the resource service's application query: by owning business, CommonStatusEnum
 * status and the business code of the service the application is for.
 */
@Data
public class ApplicationQueryParam {

    private String businessId;

    private Short status;

    private String serviceCode;

    private List<String> businessIds;
}
