package cn.lansatec.stub.device;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreReSyncParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreReSyncResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSyncResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the aggregate device service's AggDeviceImageStoreService. The bindings of devices
 * to image stores are the "imageStoreIds" of each of the "devices" in stub-seed.json; a query lists
 * those of the image store and/or device asked for, in seed order, with the store's name as
 * AgImageStoreService holds it. A sync request goes to every device bound to the store (or only
 * deviceId); an unbind (reSync) request goes to the one device named.
 */
@Service
public class AggDeviceImageStoreServiceStub implements AggDeviceImageStoreService {

    private static final String NOT_FOUND = "40400000";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final JsonNode devices;

    private final AgImageStoreService agImageStoreService;

    public AggDeviceImageStoreServiceStub(StubSeed seed, AgImageStoreService agImageStoreService) {
        this.devices = seed.get("devices");
        this.agImageStoreService = agImageStoreService;
    }

    @Override
    public LansatecResult<List<DeviceImageStoreQueryResult>> query(DeviceImageStoreQueryParam param, LansatecCallContext context) {
        List<DeviceImageStoreQueryResult> result = new ArrayList<>();
        for (JsonNode device : devices) {
            String deviceId = device.path("id").asText();
            for (JsonNode storeId : device.path("imageStoreIds")) {
                String imageStoreId = storeId.asText();
                if ((StringUtils.isBlank(param.getDeviceId()) || param.getDeviceId().equals(deviceId))
                        && (StringUtils.isBlank(param.getImageStoreId()) || param.getImageStoreId().equals(imageStoreId))) {
                    DeviceImageStoreQueryResult bound = new DeviceImageStoreQueryResult();
                    bound.setDeviceId(deviceId);
                    bound.setDeviceName(device.path("name").asText());
                    bound.setIdentifyType(device.path("identifyType").asInt());
                    bound.setImageStoreId(imageStoreId);
                    bound.setImageStoreName(storeName(imageStoreId));
                    result.add(bound);
                }
            }
        }
        return LansatecResult.success(result);
    }

    @Override
    public LansatecResult<List<DeviceImageStoreSyncResult>> sync(DeviceImageStoreSyncParam param, LansatecCallContext context) {
        List<DeviceImageStoreSyncResult> result = new ArrayList<>();
        DeviceImageStoreQueryParam query = new DeviceImageStoreQueryParam();
        query.setImageStoreId(param.getImageStoreId());
        query.setDeviceId(param.getDeviceId());
        if (StringUtils.isNotBlank(param.getImageStoreId())) {
            for (DeviceImageStoreQueryResult bound : query(query, context).getData()) {
                logger.info("device [{}] asked to sync image store [{}], supportPersonValidDate [{}]",
                        bound.getDeviceId(), param.getImageStoreId(), param.getSupportPersonValidDate());
                DeviceImageStoreSyncResult sent = new DeviceImageStoreSyncResult();
                sent.setDeviceId(bound.getDeviceId());
                sent.setImageStoreId(param.getImageStoreId());
                result.add(sent);
            }
        }
        return LansatecResult.success(result);
    }

    @Override
    public LansatecResult<List<DeviceImageStoreReSyncResult>> reSync(DeviceImageStoreReSyncParam param, LansatecCallContext context) {
        for (JsonNode device : devices) {
            if (device.path("id").asText().equals(param.getDeviceId())) {
                logger.info("device [{}] asked to drop image store [{}]", param.getDeviceId(), param.getImageStoreId());
                DeviceImageStoreReSyncResult sent = new DeviceImageStoreReSyncResult();
                sent.setDeviceId(param.getDeviceId());
                sent.setImageStoreId(param.getImageStoreId());
                return LansatecResult.success(Collections.singletonList(sent));
            }
        }
        return LansatecResult.fail(NOT_FOUND, "device not found: " + param.getDeviceId());
    }

    private String storeName(String imageStoreId) {
        AgImageStoreQueryParam storeQuery = new AgImageStoreQueryParam();
        storeQuery.setId(imageStoreId);
        List<AgImageStoreResult> stores = agImageStoreService.query(storeQuery).getData();
        return stores.isEmpty() ? null : stores.get(0).getName();
    }
}
