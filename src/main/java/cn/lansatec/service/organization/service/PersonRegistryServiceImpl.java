/*
 * Routes each person-registry operation to a handler chosen by ServiceFactory from the parameter's
 * type, passing the parameter and call context through unchanged and returning the handler's
 * result as is. No logic of its own sits between caller and handler.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.service.store.param.AddPersonRegistryParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.client.organization.service.store.service.PersonRegistryService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class PersonRegistryServiceImpl extends AbstractImagStoreService implements PersonRegistryService {

    /**
     * Supplies the type-specific registry handlers that every method here delegates to.
     */
    @Resource
    private ServiceFactory serviceFactory;

    /**
     * The type is read on every call, so one instance serves all registry types; handler
     * exceptions propagate unchanged.
     */
    public LansatecResult<Boolean> save(AddPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).save(param,callContext);
    }

    @Override
    public LansatecResult<PersonRegistryResult> detail(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).detail(param,callContext);
    }

    @Override
    public LansatecResult<List<PersonPropertiesResult>> getRegistryPropertyList(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).getRegistryPropertyList(param,callContext);
    }

    /**
     * Audit property lookup, dispatched by the same type-based handler choice as the registry
     * property list.
     */
    public LansatecResult<List<PersonPropertiesResult>> getAuditPropertyList(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).getAuditPropertyList(param,callContext);
    }

    public LansatecResult<PersonPropertiesResult> getUniqueRegistryProperty(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).getUniqueRegistryProperty(param,callContext);
    }

    @Override
    public LansatecResult<PersonPropertiesResult> getBindProperty(QueryPersonRegistryParam param, LansatecCallContext callContext) throws ServiceException {
        return serviceFactory.getPersonRegistryHandler(param.getType()).getBindProperty(param,callContext);
    }



}
