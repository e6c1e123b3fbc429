package cn.lansatec.stub.device;

import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceAddParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceParam;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the device management service's application devices, reached by
 * DeviceAppFeignClient through Ribbon. Which devices are bound to which application is kept in
 * memory; only the "applications" and "devices" of stub-seed.json can be bound. Unbinding a device
 * that is not bound succeeds.
 */
@RestController
@RequestMapping("/component/device/app")
public class DeviceAppStubController {

    private static final String NOT_FOUND = "40400000";

    private final Set<String> applicationIds = new HashSet<>();

    private final Set<String> deviceIds = new HashSet<>();

    /** application id -> ids of its devices */
    private final Map<String, Set<String>> appDevices = new ConcurrentHashMap<>();

    public DeviceAppStubController(StubSeed seed) {
        for (JsonNode app : seed.get("applications")) {
            applicationIds.add(app.path("id").asText());
        }
        for (JsonNode device : seed.get("devices")) {
            deviceIds.add(device.path("id").asText());
        }
    }

    @PostMapping("/add")
    public LansatecResult<Boolean> add(@RequestBody CoreAppDeviceAddParam param) {
        if (!applicationIds.contains(param.getApplicationId())) {
            return LansatecResult.fail(NOT_FOUND, "application not found: " + param.getApplicationId());
        }
        if (!deviceIds.contains(param.getDeviceId())) {
            return LansatecResult.fail(NOT_FOUND, "device not found: " + param.getDeviceId());
        }
        appDevices.computeIfAbsent(param.getApplicationId(), id -> ConcurrentHashMap.newKeySet()).add(param.getDeviceId());
        return LansatecResult.success(Boolean.TRUE);
    }

    @PostMapping("/delete")
    public LansatecResult<Boolean> delete(@RequestBody CoreAppDeviceParam param) {
        Set<String> devices = appDevices.get(param.getApplicationId());
        if (devices != null) {
            devices.remove(param.getDeviceId());
        }
        return LansatecResult.success(Boolean.TRUE);
    }
}
