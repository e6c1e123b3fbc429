package cn.lansatec.stub.vehicle;

import cn.lansatec.client.organization.param.AddVehiclePersonForm;
import cn.lansatec.client.organization.result.VehicleCountCompany;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.stub.seed.StubSeed;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the vehicle service, reached by VehicleFeignClient through Ribbon: the "vehicles" of
 * stub-seed.json, each with its id and the company (unit organization) it belongs to.
 */
@RestController
@RequestMapping("/vm/vehicle")
public class VehicleStubController {

    private final JsonNode vehicles;

    public VehicleStubController(StubSeed seed) {
        this.vehicles = seed.get("vehicles");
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
