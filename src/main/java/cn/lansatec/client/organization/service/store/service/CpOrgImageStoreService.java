/*
 * Declares the operations over links between organizations and image stores. Add and delete take
 * the same base parameter, while query returns every matching link as a list and page returns the
 * same result type wrapped in a page.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.organization.service.store.param.BaseOrgImageStoreParam;
import cn.lansatec.client.organization.service.store.param.QueryOrgImageStoreParam;
import cn.lansatec.client.organization.service.store.result.OrgImageStoreResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 组织与图库关联管理
 */
public interface CpOrgImageStoreService {

    /**
     * Only add declares ServiceException, so callers of the other three methods are not forced to
     * handle it.
     */
    LansatecResult<Boolean> add(BaseOrgImageStoreParam addParam, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> delete(BaseOrgImageStoreParam deleteParam, LansatecCallContext context);

    LansatecResult<List<OrgImageStoreResult>> query(QueryOrgImageStoreParam queryParam, LansatecCallContext context);

    LansatecResult<LansatecPageAble<OrgImageStoreResult>> page(QueryOrgImageStoreParam queryParam, LansatecCallContext context);
}
