package cn.lansatec.stub.device;

import cn.lansatec.client.device.mgn.atomic.param.AtomicDeviceCommonParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.result.CoreDeviceDetailResult;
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
 * stub-seed.json (id, deviceCode, name, identifyType, businessId, imageStoreIds, deviceTypeName,
 * supportMultiPersonGroup, parentCode of a child device). list returns every device matching the
 * filters set, in seed order, unpaged: its callers page the list themselves.
 */
@Service
public class AtomicDeviceServiceStub implements AtomicDeviceService {

    private static final String NOT_FOUND = "40400000";

    private final JsonNode devices;

    public AtomicDeviceServiceStub(StubSeed seed) {
        this.devices = seed.get("devices");
    }

    @Override
    public LansatecResult<List<AtomicDeviceGetResult>> list(CoreDeviceQueryParam param, LansatecCallContext context) {
        List<AtomicDeviceGetResult> result = new ArrayList<>();
        for (JsonNode node : devices) {
            if (matches(param.getId(), node.path("id")) && matches(param.getDeviceCode(), node.path("deviceCode"))
                    && matches(param.getBusinessId(), node.path("businessId"))
                    && matches(param.getIdentifyType(), node.path("identifyType"))
                    && (CollectionUtils.isEmpty(param.getIds()) || param.getIds().contains(node.path("id").asText()))
                    && (CollectionUtils.isEmpty(param.getDeviceCodes()) || param.getDeviceCodes().contains(node.path("deviceCode").asText()))
                    && (StringUtils.isBlank(param.getDeviceName()) || node.path("name").asText().contains(param.getDeviceName()))) {
                AtomicDeviceGetResult device = new AtomicDeviceGetResult();
                device.setId(node.path("id").asText());
                device.setDeviceCode(node.path("deviceCode").asText());
                device.setDeviceName(node.path("name").asText());
                device.setParentCode(node.path("parentCode").asText(null));
                device.setDeviceTypeName(node.path("deviceTypeName").asText(null));
                device.setSupportMultiPersonGroup(shortOf(node.path("supportMultiPersonGroup")));
                result.add(device);
            }
        }
        return LansatecResult.success(result);
    }

    @Override
    public LansatecResult<CoreDeviceDetailResult> detail(AtomicDeviceCommonParam param, LansatecCallContext context) {
        for (JsonNode node : devices) {
            if (node.path("id").asText().equals(param.getId())) {
                CoreDeviceDetailResult device = new CoreDeviceDetailResult();
                device.setId(param.getId());
                device.setDeviceCode(node.path("deviceCode").asText());
                device.setIdentifyType(shortOf(node.path("identifyType")));
                device.setSupportMultiPersonGroup(shortOf(node.path("supportMultiPersonGroup")));
                return LansatecResult.success(device);
            }
        }
        return LansatecResult.fail(NOT_FOUND, "device not found: " + param.getId());
    }

    private static boolean matches(String wanted, JsonNode value) {
        return StringUtils.isBlank(wanted) || wanted.equals(value.asText());
    }

    private static Short shortOf(JsonNode value) {
        return value.isNumber() ? Short.valueOf(value.shortValue()) : null;
    }
}
