/*
 * Filters the seeded devices on each request and copies only the name and online status into each
 * result; a blank filter matches every device.
 */
package cn.lansatec.stub.access;

import cn.lansatec.client.organization.param.AcsDeviceRestructureConditionForm;
import cn.lansatec.client.organization.result.AcsDeviceNewResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the access-control service's devices, reached by CrkAccessFeignClient through Ribbon:
 * the "acsDevices" of stub-seed.json, each with its name, online status ("2" online), business and
 * the organizations and labels bound to it.
 */
@RestController
@RequestMapping("/intelligent/acs/device/restructure")
public class AcsDeviceStubController {

    private final JsonNode devices;

    public AcsDeviceStubController(StubSeed seed) {
        this.devices = seed.get("acsDevices");
    }

    /** The devices of the business bound to the given organization and label (each when given). */
    @PostMapping("/condition")
    public LansatecResult<List<AcsDeviceNewResult>> condition(@RequestBody AcsDeviceRestructureConditionForm param) {
        List<AcsDeviceNewResult> result = new ArrayList<>();
        for (JsonNode device : devices) {
            if (matches(device.path("businessId"), param.getBusinessId())
                    && contains(device.path("orgIds"), param.getOrgId())
                    && contains(device.path("labelIds"), param.getLabelId())) {
                AcsDeviceNewResult item = new AcsDeviceNewResult();
                item.setDeviceName(device.path("deviceName").asText());
                item.setDeviceOnlineStatus(device.path("deviceOnlineStatus").asText());
                result.add(item);
            }
        }
        return LansatecResult.success(result);
    }

    private static boolean matches(JsonNode value, String wanted) {
        return StringUtils.isBlank(wanted) || wanted.equals(value.asText());
    }

    private static boolean contains(JsonNode values, String wanted) {
        if (StringUtils.isBlank(wanted)) {
            return true;
        }
        // A device with no orgIds or labelIds array has nothing to iterate, so it fails any
        // non-blank filter.
        for (JsonNode value : values) {
            if (wanted.equals(value.asText())) {
                return true;
            }
        }
        return false;
    }
}
