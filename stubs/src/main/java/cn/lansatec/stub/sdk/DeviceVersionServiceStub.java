package cn.lansatec.stub.sdk;

import cn.lansatec.client.device.sdk.param.DeviceVersionGetsParam;
import cn.lansatec.client.device.sdk.result.DeviceVersionResult;
import cn.lansatec.client.device.sdk.service.DeviceVersionService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Stand-in for the device SDK service's DeviceVersionService: the version of each of the "devices"
 * of stub-seed.json whose code is asked for, with its "supportAbility" (none when the seed has
 * none), in seed order.
 */
@Service
public class DeviceVersionServiceStub implements DeviceVersionService {

    private final JsonNode devices;

    public DeviceVersionServiceStub(StubSeed seed) {
        this.devices = seed.get("devices");
    }

    @Override
    public LansatecResult<List<DeviceVersionResult>> gets(DeviceVersionGetsParam param, LansatecCallContext context) {
        List<DeviceVersionResult> result = new ArrayList<>();
        for (JsonNode device : devices) {
            String deviceCode = device.path("deviceCode").asText();
            if (param.getDeviceCodes() != null && param.getDeviceCodes().contains(deviceCode)) {
                DeviceVersionResult version = new DeviceVersionResult();
                version.setDeviceCode(deviceCode);
                version.setSupportAbility(device.path("supportAbility").asText(null));
                result.add(version);
            }
        }
        return LansatecResult.success(result);
    }
}
