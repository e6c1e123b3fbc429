package cn.lansatec.client.device.mgn.atomic.param;

import lombok.Data;

/**
 * Stand-in for the device management service's district query: the code of the district whose
 * subtree is wanted, or none for the whole tree.
 */
@Data
public class CoreDistrictQueryParam {

    private String parentCode;
}
