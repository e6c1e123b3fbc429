package cn.lansatec.stub.elevator;

import cn.lansatec.client.organization.param.AcsPassRuleImageForm;
import cn.lansatec.client.organization.param.AcsRestructureQueryForm;
import cn.lansatec.client.organization.result.AcsDeviceRestructureResult;
import cn.lansatec.client.organization.result.AcsPassRuleImageResultDto;
import cn.lansatec.client.organization.service.store.param.BatchPassRuleParam;
import cn.lansatec.client.organization.service.store.param.PassRuleParam;
import cn.lansatec.client.organization.service.store.result.BatchPassRuleResult;
import cn.lansatec.client.organization.service.store.result.PassRuleResult;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the elevator service, reached by ElevatorFeignClient and ElevatorAppFeignClient
 * through Ribbon: its pass rules
 * are the "elevatorPassRules" of stub-seed.json, each opening one zone (floor, named in "zones") of a
 * business to some organizations and labels.
 */
@RestController
@RequestMapping("/elevator")
public class ElevatorStubController {

    private final JsonNode rules;

    private final Map<String, String> zoneNames = new HashMap<>();

    public ElevatorStubController(StubSeed seed) {
        this.rules = seed.get("elevatorPassRules");
        for (JsonNode zone : seed.get("zones")) {
            zoneNames.put(zone.path("id").asText(), zone.path("name").asText());
        }
    }

    /**
     * The zones of the business open to a person (image): those of the rules naming any of the
     * person's organizations or labels, each zone once, in rule order.
     */
    @PostMapping("/passRule/image")
    public LansatecResult<List<AcsPassRuleImageResultDto>> image(@RequestBody AcsPassRuleImageForm param) {
        List<AcsPassRuleImageResultDto> result = new ArrayList<>();
        for (String zoneId : zoneIds(param.getBusinessId(), param.getIncludeOrganizations(), param.getIncludeLabels())) {
            AcsPassRuleImageResultDto item = new AcsPassRuleImageResultDto();
            item.setZoneId(zoneId);
            item.setZoneName(zoneNames.get(zoneId));
            result.add(item);
        }
        return LansatecResult.success(result);
    }

    /** For each person (image) of the list, the zones open to it, as /passRule/image gives them. */
    @PostMapping("/passRule/image/list")
    public LansatecResult<List<BatchPassRuleResult>> imageList(@RequestBody BatchPassRuleParam param) {
        List<BatchPassRuleResult> result = new ArrayList<>();
        for (PassRuleParam person : param.getPersonList() == null ? new ArrayList<PassRuleParam>() : param.getPersonList()) {
            List<PassRuleResult> zones = new ArrayList<>();
            for (String zoneId : zoneIds(person.getBusinessId(), person.getIncludeOrganizations(), person.getIncludeLabels())) {
                PassRuleResult zone = new PassRuleResult();
                zone.setZoneId(zoneId);
                zone.setZoneName(zoneNames.get(zoneId));
                zones.add(zone);
            }
            BatchPassRuleResult item = new BatchPassRuleResult();
            item.setPersonId(person.getPersonId());
            item.setZoneList(zones);
            result.add(item);
        }
        return LansatecResult.success(result);
    }

    /** The zones of the business open to the given organization and label (each when given). */
    @PostMapping("/restructure/condition")
    public LansatecResult<List<AcsDeviceRestructureResult>> condition(@RequestBody AcsRestructureQueryForm param) {
        List<AcsDeviceRestructureResult> result = new ArrayList<>();
        for (JsonNode rule : rules) {
            String zoneId = rule.path("zoneId").asText();
            if ((StringUtils.isBlank(param.getBusinessId()) || param.getBusinessId().equals(rule.path("businessId").asText()))
                    && contains(rule.path("orgIds"), param.getOrgId())
                    && contains(rule.path("labelIds"), param.getLabelId())) {
                AcsDeviceRestructureResult item = new AcsDeviceRestructureResult();
                item.setZoneId(zoneId);
                item.setZoneName(zoneNames.get(zoneId));
                result.add(item);
            }
        }
        return LansatecResult.success(result);
    }

    /** The zones of the business open to any of the organizations or labels, each once, in rule order. */
    private Set<String> zoneIds(String businessId, List<String> organizations, List<String> labels) {
        Set<String> zoneIds = new LinkedHashSet<>();
        for (JsonNode rule : rules) {
            if ((StringUtils.isBlank(businessId) || businessId.equals(rule.path("businessId").asText()))
                    && (containsAny(rule.path("orgIds"), organizations) || containsAny(rule.path("labelIds"), labels))) {
                zoneIds.add(rule.path("zoneId").asText());
            }
        }
        return zoneIds;
    }

    private static boolean contains(JsonNode values, String wanted) {
        if (StringUtils.isBlank(wanted)) {
            return true;
        }
        for (JsonNode value : values) {
            if (wanted.equals(value.asText())) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAny(JsonNode values, List<String> wanted) {
        if (wanted != null) {
            for (JsonNode value : values) {
                if (wanted.contains(value.asText())) {
                    return true;
                }
            }
        }
        return false;
    }
}
