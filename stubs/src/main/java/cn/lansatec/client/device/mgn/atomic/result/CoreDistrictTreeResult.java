package cn.lansatec.client.device.mgn.atomic.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the device management service's district tree node.
 */
@Data
public class CoreDistrictTreeResult {

    private String code;

    private String name;

    private String parentCode;

    private List<CoreDistrictTreeResult> children;
}
