package cn.lansatec.client.device.mgn.atomic.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device management service's device query: by ids, device codes and owning
 * business.
 */
@Data
public class CoreDeviceQueryParam {

    private List<String> ids;

    private List<String> deviceCodes;

    private String businessId;
}
