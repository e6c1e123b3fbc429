package cn.lansatec.stub.device;

import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Stand-in for the device management service's AtomicDeviceService: the "devices" of
 * stub-seed.json (id, deviceCode, name, identifyType, businessId, imageStoreIds).
 */
@Service
public class AtomicDeviceServiceStub implements AtomicDeviceService {

    private final JsonNode devices;

    public AtomicDeviceServiceStub(StubSeed seed) {
        this.devices = seed.get("devices");
    }

    @Override
    public LansatecResult<List<AtomicDeviceGetResult>> list(CoreDeviceQueryParam param, LansatecCallContext context) {
        List<AtomicDeviceGetResult> result = new ArrayList<>();
        for (JsonNode node : devices) {
            if ((CollectionUtils.isEmpty(param.getIds()) || param.getIds().contains(node.path("id").asText()))
                    && (CollectionUtils.isEmpty(param.getDeviceCodes()) || param.getDeviceCodes().contains(node.path("deviceCode").asText()))
                    && (StringUtils.isBlank(param.getBusinessId()) || param.getBusinessId().equals(node.path("businessId").asText()))) {
                AtomicDeviceGetResult device = new AtomicDeviceGetResult();
                device.setId(node.path("id").asText());
                device.setDeviceCode(node.path("deviceCode").asText());
                device.setDeviceName(node.path("name").asText());
                result.add(device);
            }
        }
        return LansatecResult.success(result);
    }
}
