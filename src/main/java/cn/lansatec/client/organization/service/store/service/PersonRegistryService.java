/*
 * Exposes person registration setup with the same six operations, parameter types and result types
 * as IPersonRegistryHandler, so each call can be forwarded to a handler without converting its
 * input or output. Only the context parameter is named differently.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.organization.service.store.param.AddPersonRegistryParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 人员注册配置的保存与查询，按注册类型交给对应的注册处理器
 */
public interface PersonRegistryService {

    /**
     * Saving is the only operation that takes AddPersonRegistryParam; the five readers all take
     * QueryPersonRegistryParam.
     */
    LansatecResult<Boolean> save(AddPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;

    LansatecResult<PersonRegistryResult> detail(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;

    LansatecResult<List<PersonPropertiesResult>> getRegistryPropertyList(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;

    LansatecResult<List<PersonPropertiesResult>> getAuditPropertyList(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;

    LansatecResult<PersonPropertiesResult> getUniqueRegistryProperty(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;

    /**
     * Like getUniqueRegistryProperty, this returns a single property, not a list.
     */
    LansatecResult<PersonPropertiesResult> getBindProperty(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException;
}
