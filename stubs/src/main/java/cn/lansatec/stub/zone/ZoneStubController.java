package cn.lansatec.stub.zone;

import cn.lansatec.client.organization.param.AddUnitZoneRefForm;
import cn.lansatec.client.organization.param.DelUnitZoneForm;
import cn.lansatec.client.organization.param.QueryZoneForm;
import cn.lansatec.client.organization.param.QueryZoneUnitParam;
import cn.lansatec.client.organization.result.QueryZoneByUnitResultDTO;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.result.ZoneUnitResultDTO;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the common service's zones, reached by ZoneFeignClient through Ribbon. The zones are
 * the "zones" of stub-seed.json, each with id, name and businessId; which zones a unit
 * (organization) lies in is kept in memory, set by unitAddRef (replacing the unit's zones) and
 * cleared by unitDel.
 */
@RestController
@RequestMapping("/sysetting/zone")
public class ZoneStubController {

    /** Zone names by id, in seed order. */
    private final Map<String, String> zones = new LinkedHashMap<>();

    /** Business id of each zone. */
    private final Map<String, String> zoneBusinesses = new LinkedHashMap<>();

    /** Zone ids of each unit. */
    private final Map<String, List<String>> unitZones = new ConcurrentHashMap<>();

    public ZoneStubController(StubSeed seed) {
        for (JsonNode node : seed.get("zones")) {
            zones.put(node.path("id").asText(), node.path("name").asText());
            zoneBusinesses.put(node.path("id").asText(), node.path("businessId").asText());
        }
    }

    /** The zones of the business with the given ids (each condition when given), in seed order. */
    @PostMapping("/list")
    public LansatecResult<List<ZoneResult>> list(@RequestBody QueryZoneForm param) {
        List<ZoneResult> result = new ArrayList<>();
        zones.forEach((zoneId, zoneName) -> {
            if ((StringUtils.isBlank(param.getBusinessId()) || param.getBusinessId().equals(zoneBusinesses.get(zoneId)))
                    && (param.getIds() == null || param.getIds().contains(zoneId))) {
                ZoneResult item = new ZoneResult();
                item.setId(zoneId);
                item.setName(zoneName);
                result.add(item);
            }
        });
        return LansatecResult.success(result);
    }

    /** The zone ids of one unit. */
    @PostMapping("/find")
    public LansatecResult<QueryZoneByUnitResultDTO> find(@RequestBody QueryZoneUnitParam param) {
        QueryZoneByUnitResultDTO result = new QueryZoneByUnitResultDTO();
        result.setZoneIdList(new ArrayList<>(unitZones.getOrDefault(param.getUnitId(), Collections.emptyList())));
        return LansatecResult.success(result);
    }

    @PostMapping("/findDetail")
    public LansatecResult<List<ZoneUnitResultDTO>> findDetail(@RequestBody QueryZoneUnitParam param) {
        List<ZoneUnitResultDTO> result = new ArrayList<>();
        if (param.getUnitIds() != null) {
            for (String unitId : param.getUnitIds()) {
                for (String zoneId : unitZones.getOrDefault(unitId, Collections.emptyList())) {
                    ZoneUnitResultDTO item = new ZoneUnitResultDTO();
                    item.setUnitId(unitId);
                    item.setZoneId(zoneId);
                    item.setZoneName(zones.get(zoneId));
                    result.add(item);
                }
            }
        }
        return LansatecResult.success(result);
    }

    @PostMapping("/unitDel")
    public LansatecResult<Boolean> unitDel(@RequestBody DelUnitZoneForm param) {
        if (param.getUnitIds() != null) {
            param.getUnitIds().forEach(unitZones::remove);
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    @PostMapping("/unitAddRef")
    public LansatecResult<Boolean> unitAddRef(@RequestBody AddUnitZoneRefForm param) {
        List<String> zoneIds = new ArrayList<>();
        if (param.getZoneIds() != null) {
            for (String zoneId : param.getZoneIds()) {
                if (zones.containsKey(zoneId) && !zoneIds.contains(zoneId)) {
                    zoneIds.add(zoneId);
                }
            }
        }
        if (zoneIds.isEmpty()) {
            unitZones.remove(param.getUnitId());
        } else {
            unitZones.put(param.getUnitId(), zoneIds);
        }
        return LansatecResult.success(Boolean.TRUE);
    }
}
