/*
 * Defines the per-type contract behind person registration. One method saves a registration setup,
 * and the rest read it back from a QueryPersonRegistryParam: as the whole detail, as property
 * lists for registration and for audit, or as a single unique or bind property. Every method can
 * throw ServiceException and wraps its answer in LansatecResult.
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
 * 人员注册处理器，每种注册类型一个实现
 */
public interface IPersonRegistryHandler {

    LansatecResult<Boolean> save(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<PersonRegistryResult> detail(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<List<PersonPropertiesResult>> getRegistryPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<List<PersonPropertiesResult>> getAuditPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Returns one property rather than a list, unlike the two list getters above.
     */
    LansatecResult<PersonPropertiesResult> getUniqueRegistryProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<PersonPropertiesResult> getBindProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException;
}
