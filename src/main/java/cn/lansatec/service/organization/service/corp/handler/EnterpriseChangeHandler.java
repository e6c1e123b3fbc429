/*
 * Dispatches an enterprise change event on its change code: ADD runs the unit initialization, and
 * UPDATE renames the matching organization. Codes other than ADD and UPDATE cause no work.
 */
package cn.lansatec.service.organization.service.corp.handler;

import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.component.client.resource.ext.common.enums.BusinessChangeEnum;
import cn.lansatec.cwos.client.event.event.resource.EnterpriseChangeEvent;
import cn.lansatec.service.organization.service.corp.UnitInfoInitServiceImpl;
import cn.lansatec.service.organization.service.corp.feign.EnterpriseFeignClient;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class EnterpriseChangeHandler {

    private Logger logger = LoggerFactory.getLogger(EnterpriseChangeHandler.class);
    @Resource
    private UnitInfoInitServiceImpl unitInfoInitService;
    @Resource
    private EnterpriseFeignClient enterpriseFeignClient;

    public void handler(EnterpriseChangeEvent event) {
        String change = event.getChange();
        String businessId = event.getBusinessId();
        // Only ServiceException is caught and logged here; an IllegalStateException from a failed
        // detail lookup, or any other runtime exception, propagates to the caller.
        if (BusinessChangeEnum.ADD.getCode().equals(change)) {
            try {
                unitInfoInitService.init(event);
            } catch (ServiceException e) {
                logger.error("新增企业事件处理异常", e);
            }
        }
        // Unlike ADD, exceptions from the update pass straight through without being logged here.
        if (BusinessChangeEnum.UPDATE.getCode().equals(change)) {
            unitInfoInitService.updateOrganization(businessId,event);
        }
        if (BusinessChangeEnum.DELETE.getCode().equals(change)) {
        }
    }
}
