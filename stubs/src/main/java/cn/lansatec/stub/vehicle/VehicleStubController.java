package cn.lansatec.stub.vehicle;

import cn.lansatec.client.organization.param.AddVehiclePersonForm;
import cn.lansatec.client.organization.param.AddVehiclePersonParam;
import cn.lansatec.client.organization.result.VehicleCountCompany;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the vehicle service, reached by VehicleFeignClient through Ribbon: the "vehicles" of
 * stub-seed.json, each with its id and the company (unit organization) it belongs to. Which
 * vehicles each person uses is kept in memory, set by /person (replacing the person's vehicles);
 * binding a vehicle the seed does not hold gives false and changes nothing.
 */
@RestController
@RequestMapping("/vm/vehicle")
public class VehicleStubController {

    private final JsonNode vehicles;

    private final Set<String> vehicleIds = new HashSet<>();

    /** Vehicle ids of each person. */
    private final Map<String, List<String>> personVehicles = new ConcurrentHashMap<>();

    public VehicleStubController(StubSeed seed) {
        this.vehicles = seed.get("vehicles");
        for (JsonNode vehicle : vehicles) {
            vehicleIds.add(vehicle.path("id").asText());
        }
    }

    @PostMapping("/person")
    public LansatecResult<Boolean> setVehiclePerson(@RequestBody AddVehiclePersonParam param) {
        List<String> vehicleList = param.getVehicleList() == null ? new ArrayList<>() : new ArrayList<>(param.getVehicleList());
        if (!vehicleIds.containsAll(vehicleList)) {
            return LansatecResult.success(Boolean.FALSE);
        }
        personVehicles.put(param.getPersonId(), vehicleList);
        return LansatecResult.success(Boolean.TRUE);
    }

    @PostMapping("/getVehicleIdsByPersonId")
    public LansatecResult<List<String>> getVehicleIds(@RequestBody AddVehiclePersonForm param) {
        return LansatecResult.success(personVehicles.getOrDefault(param.getPersonId(), Collections.emptyList()));
    }

    /** The number of vehicles of each company, companies in the order of their first vehicle. */
    @PostMapping("/getVehicleIdsCountByCompany")
    public LansatecResult<List<VehicleCountCompany>> countByCompany(@RequestBody AddVehiclePersonForm param) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonNode vehicle : vehicles) {
            counts.merge(vehicle.path("companyId").asText(), 1, Integer::sum);
        }
        List<VehicleCountCompany> result = new ArrayList<>();
        counts.forEach((companyId, count) -> {
            VehicleCountCompany item = new VehicleCountCompany();
            item.setCompanyId(companyId);
            item.setCount(count);
            result.add(item);
        });
        return LansatecResult.success(result);
    }
}
