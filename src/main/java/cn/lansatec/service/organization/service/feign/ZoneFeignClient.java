/*
 * Declares a Feign client for the zone settings endpoints of the service named by feign.zone.name,
 * which defaults to ninca-common. It looks up zones and zone details by unit ID, lists zones, and
 * adds or deletes unit-zone links, each by POST under /sysetting/zone. The parameters carry no
 * @RequestBody, and Feign sends a single unannotated argument as the request body. When a call
 * fails, the nested fallback returns a failed LansatecResult.
 */
package cn.lansatec.service.organization.service.feign;

import cn.lansatec.client.organization.param.AddUnitZoneRefForm;
import cn.lansatec.client.organization.param.DelUnitZoneForm;
import cn.lansatec.client.organization.param.QueryZoneForm;
import cn.lansatec.client.organization.param.QueryZoneUnitParam;
import cn.lansatec.client.organization.result.QueryZoneByUnitResultDTO;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.result.ZoneUnitResultDTO;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.service.common.AbstractFallback;

import java.util.List;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * 远程调用
 */
@FeignClient( name = "${feign.zone.name:ninca-common}", fallback = ZoneFeignClient.ZoneFeignClientFallback.class)
public interface ZoneFeignClient {

    /**
     * 根据机构Id查询区域
     */
    @PostMapping("/sysetting/zone/find")
    LansatecResult<QueryZoneByUnitResultDTO> findZoneIdByUnitId(QueryZoneUnitParam param);




    /**
     * 根据机构Id查询区域详情
     */
    @PostMapping("/sysetting/zone/findDetail")
    LansatecResult<List<ZoneUnitResultDTO>> findZoneDetailByUnitIds(QueryZoneUnitParam param);



    /**
     * 查询区域列表
     */
    @PostMapping("/sysetting/zone/list")
    LansatecResult<List<ZoneResult>> findZonelist(QueryZoneForm param);


    /**
     * 删除机构与区域的关系
     */
    @PostMapping("/sysetting/zone/unitDel")
    LansatecResult<Boolean> delUnit(DelUnitZoneForm param);


    /**
     * 增加机构与区域的关系
     */
    @PostMapping("/sysetting/zone/unitAddRef")
    LansatecResult<Boolean> addUnitRef(AddUnitZoneRefForm param);


    /**
     * Every fallback here returns code 5000001 and uses its own method name as the message. The
     * message, not the code, tells which zone call failed.
     */
    @Component
    class ZoneFeignClientFallback extends AbstractFallback implements ZoneFeignClient {


        /**
         * findZoneIdByUnitId and findZoneDetailByUnitIds take the same QueryZoneUnitParam. They
         * post to /find and /findDetail and map to different result types.
         */
        @Override
        public LansatecResult<QueryZoneByUnitResultDTO> findZoneIdByUnitId(QueryZoneUnitParam param) {
            logger.error("call findZoneIdByUnitId failed");
            return LansatecResult.fail("5000001","findZoneIdByUnitId");
        }

        @Override
        public LansatecResult<List<ZoneUnitResultDTO>> findZoneDetailByUnitIds(QueryZoneUnitParam param) {
            logger.error("call findZoneDetailByUnitIds failed");
            return LansatecResult.fail("5000001","findZoneDetailByUnitIds");
        }

        @Override
        public LansatecResult<List<ZoneResult>> findZonelist(QueryZoneForm param) {
            logger.error("call findZonelist failed");
            return LansatecResult.fail("5000001","findZonelist");
        }

        /**
         * For delUnit and addUnitRef, the fallback sends no further request and does not retry;
         * the caller gets only the failed result.
         */
        @Override
        public LansatecResult<Boolean> delUnit(DelUnitZoneForm param) {
            logger.error("call delUnit failed");
            return LansatecResult.fail("5000001","delUnit");
        }

        @Override
        public LansatecResult<Boolean> addUnitRef(AddUnitZoneRefForm param) {
            logger.error("call addUnitRef failed");
            return LansatecResult.fail("5000001","addUnitRef");
        }
    }
}
