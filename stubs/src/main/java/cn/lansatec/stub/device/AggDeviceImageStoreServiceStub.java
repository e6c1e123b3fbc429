package cn.lansatec.stub.device;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSyncResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate device service's AggDeviceImageStoreService. It keeps the bindings
 * of devices to image stores in memory, seeded from the "imageStoreIds" of each of the "devices"
 * in stub-seed.json; a sync request goes to every device bound to the store (or only deviceId).
 */
@Service
public class AggDeviceImageStoreServiceStub implements AggDeviceImageStoreService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** Image store id to the devices bound to it. */
    private final Map<String, List<JsonNode>> bindings = new HashMap<>();

    public AggDeviceImageStoreServiceStub(StubSeed seed) {
        for (JsonNode device : seed.get("devices")) {
            for (JsonNode imageStoreId : device.path("imageStoreIds")) {
                bindings.computeIfAbsent(imageStoreId.asText(), id -> new ArrayList<>()).add(device);
            }
        }
    }

    @Override
    public LansatecResult<List<DeviceImageStoreQueryResult>> query(DeviceImageStoreQueryParam param, LansatecCallContext context) {
        List<DeviceImageStoreQueryResult> result = new ArrayList<>();
        for (JsonNode device : bindings.getOrDefault(param.getImageStoreId(), Collections.emptyList())) {
            DeviceImageStoreQueryResult bound = new DeviceImageStoreQueryResult();
            bound.setDeviceId(device.path("id").asText());
            bound.setDeviceName(device.path("name").asText());
            bound.setIdentifyType(device.path("identifyType").asInt());
            result.add(bound);
        }
        return LansatecResult.success(result);
    }

    @Override
    public LansatecResult<List<DeviceImageStoreSyncResult>> sync(DeviceImageStoreSyncParam param, LansatecCallContext context) {
        List<DeviceImageStoreSyncResult> result = new ArrayList<>();
        for (JsonNode device : bindings.getOrDefault(param.getImageStoreId(), Collections.emptyList())) {
            String deviceId = device.path("id").asText();
            if (StringUtils.isBlank(param.getDeviceId()) || param.getDeviceId().equals(deviceId)) {
                logger.info("device [{}] asked to sync image store [{}], supportPersonValidDate [{}]",
                        deviceId, param.getImageStoreId(), param.getSupportPersonValidDate());
                DeviceImageStoreSyncResult sent = new DeviceImageStoreSyncResult();
                sent.setDeviceId(deviceId);
                sent.setImageStoreId(param.getImageStoreId());
                result.add(sent);
            }
        }
        return LansatecResult.success(result);
    }
}
