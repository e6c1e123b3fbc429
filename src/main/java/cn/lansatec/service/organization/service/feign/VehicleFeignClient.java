/*
 * Declares a Feign client for the vehicle service, named by feign.vehicle.name with default
 * ninca-common-vehicle-app and no path prefix. It posts to three /vm/vehicle endpoints: setting a
 * vehicle-person binding, getting vehicle IDs by person, and counting vehicles by company. Each
 * call sends its parameter as a JSON body and returns a LansatecResult. On failure, the nested
 * fallback bean returns a failed result instead.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.param.AddVehiclePersonForm;
import cn.lansatec.client.organization.param.AddVehiclePersonParam;
import cn.lansatec.client.organization.result.VehicleCountCompany;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 远程调用车辆服务
 */
@FeignClient( name = "${feign.vehicle.name:ninca-common-vehicle-app}",  fallback = VehicleFeignClient.VehicleFeignClientFallback.class)
public interface VehicleFeignClient {

    /**
     * 远程调用绑定人和车
     */
    @PostMapping("/vm/vehicle/person")
    LansatecResult<Boolean> setVehiclePerson(@RequestBody AddVehiclePersonParam param);

    /**
     * 远程调用查询人和车
     */
    @PostMapping("/vm/vehicle/getVehicleIdsByPersonId")
    LansatecResult<List<String >> getVehicleIds(@RequestBody AddVehiclePersonForm param);

    /**
     * 远程调用按单位统计车辆
     */
    @PostMapping("/vm/vehicle/getVehicleIdsCountByCompany")
    LansatecResult<List<VehicleCountCompany>> getVehicleIdsCountByCompany(@RequestBody AddVehiclePersonForm param);

    /**
     * All three fallbacks return the same code, 500001, so callers can tell which call failed only
     * from the message text.
     */
    @Component
    class VehicleFeignClientFallback extends AbstractFallback implements VehicleFeignClient {


        /**
         * Stands in for setVehiclePerson: no binding request is sent, and the caller sees only the
         * failed result.
         */
        @Override
        public LansatecResult<Boolean> setVehiclePerson(AddVehiclePersonParam param) {
            logger.error("call VehicleFeignClient setVehiclePerson failed");
            return LansatecResult.fail("500001", "远程调用车辆管理绑定车辆和人员关系失败");
        }

        /**
         * getVehicleIds and getVehicleIdsCountByCompany take the same AddVehiclePersonForm. Their
         * fallbacks differ only in message text.
         */
        @Override
        public LansatecResult<List<String>> getVehicleIds(AddVehiclePersonForm param) {
            logger.error("call VehicleFeignClient getVehicleIds failed");
            return LansatecResult.fail("500001", "查询人员车辆失败");
        }

        @Override
        public LansatecResult<List<VehicleCountCompany>> getVehicleIdsCountByCompany(AddVehiclePersonForm param) {
            logger.error("call VehicleFeignClient getVehicleIdsCountByCompany failed");
            return LansatecResult.fail("500001", "查询单位车辆失败");
        }
    }
}
