package cn.lansatec.client.device.mgn.atomic.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device management service's device query: by ids and owning business.
 */
@Data
public class CoreDeviceQueryParam {

    private List<String> ids;

    private String businessId;
}
