/*
 * Manages an enterprise's person property definitions and the photo optimization settings.
 * addOrUpdate and init both take an AddImgPersonProParam, and getList reads by businessId alone.
 * saveParam stores a SwitchParam, getParam reads the settings back through the call context, and
 * engineStatus takes no arguments.
 */
package cn.lansatec.client.organization.personimg.service;

import cn.lansatec.client.organization.personimg.param.AddImgPersonProParam;
import cn.lansatec.client.organization.personimg.param.SwitchParam;
import cn.lansatec.client.organization.result.EngineResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.result.PersonPropertiesSwitchResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * 人员属性管理与注册照优化参数
 */
public interface ImgStorePersonPropertiesService {

    LansatecResult<Boolean> addOrUpdate(AddImgPersonProParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Takes a plain businessId and no context, unlike addOrUpdate.
     */
    LansatecResult<PersonProListResult> getList(String businessId) throws ServiceException;

    LansatecResult<Boolean> init(AddImgPersonProParam param, LansatecCallContext lansatecContext) throws ServiceException;

    LansatecResult<EngineResult> engineStatus() throws ServiceException;

    LansatecResult<Boolean> saveParam(SwitchParam param, LansatecCallContext lansatecContext) throws ServiceException;

    LansatecResult<PersonPropertiesSwitchResult> getParam(LansatecCallContext lansatecContext) throws ServiceException;
}
