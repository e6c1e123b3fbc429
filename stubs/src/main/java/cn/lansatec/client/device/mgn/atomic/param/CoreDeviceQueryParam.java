package cn.lansatec.client.device.mgn.atomic.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device management service's device query: by id or ids, device code or codes,
 * owning business, device name (part of it) and identify type ("0" recognition on the device);
 * currentPage and rowsOfPage are the caller's page.
 */
@Data
public class CoreDeviceQueryParam {

    private String id;

    private List<String> ids;

    private String deviceCode;

    private List<String> deviceCodes;

    private String businessId;

    private String deviceName;

    private String identifyType;

    private Integer currentPage;

    private Integer rowsOfPage;
}
