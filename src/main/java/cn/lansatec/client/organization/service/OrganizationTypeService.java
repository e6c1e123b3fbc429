/*
 * Organization type contract covering create, edit and delete and queries over QueryOrgTypeParam.
 * It also offers a commonList of shared properties and two initialisers.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.QueryOrgTypeParam;
import cn.lansatec.client.organization.param.organization.AddOrganizationTypeParam;
import cn.lansatec.client.organization.param.organization.DelOrganizationTypeParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationTypeParam;
import cn.lansatec.client.organization.result.OrganizationTypeListResult;
import cn.lansatec.client.organization.result.OrganizationTypePropertyCommonResult;
import cn.lansatec.client.organization.result.OrganizationTypeResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 机构类型管理
 */
public interface OrganizationTypeService {

    LansatecResult<String> add(AddOrganizationTypeParam param, LansatecCallContext lansatecContext) throws ServiceException;

    LansatecResult<Boolean> edit(EditOrganizationTypeParam param, LansatecCallContext lansatecContext) throws ServiceException;

    LansatecResult<Boolean> delete(DelOrganizationTypeParam param, LansatecCallContext lansatecContext) throws ServiceException;

    /**
     * The LansatecPageInfo selects the page, and its rows carry properties as a joined string.
     */
    LansatecResult<LansatecPageAble<OrganizationTypeListResult>> page(QueryOrgTypeParam param, LansatecPageInfo page,
            LansatecCallContext lansatecContext) throws ServiceException;

    LansatecResult<List<OrganizationTypeListResult>> getList(QueryOrgTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException;

    /**
     * Returns OrganizationTypeResult with typed properties, while page and getList return
     * joined-string rows.
     */
    LansatecResult<OrganizationTypeResult> detail(QueryOrgTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException;

    /**
     * Takes only the context, so the shared property list does not depend on any query filter.
     */
    LansatecResult<List<OrganizationTypePropertyCommonResult>> commonList(LansatecCallContext lansatecContext)
            throws ServiceException;

    /**
     * Reuses EditOrganizationTypeParam and, alone among these methods, declares no
     * ServiceException.
     */
    LansatecResult<Boolean> init(EditOrganizationTypeParam param, LansatecCallContext lansatecContext);

    /**
     * Takes no parameter object, only the context.
     */
    LansatecResult<Boolean> defaultInit(LansatecCallContext lansatecContext) throws ServiceException;
}
