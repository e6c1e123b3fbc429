/*
 * Area type management contract. Each of its six methods takes a LansatecCallContext and declares
 * ServiceException, and page, getList and detail share QueryAreaTypeParam.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.AddAreaTypeParam;
import cn.lansatec.client.organization.param.DelAreaTypeParam;
import cn.lansatec.client.organization.param.EditAreaTypeParam;
import cn.lansatec.client.organization.param.QueryAreaTypeParam;
import cn.lansatec.client.organization.result.AreaTypeListResult;
import cn.lansatec.client.organization.result.AreaTypeResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 区域类型管理
 */
public interface AreaTypeService {

    LansatecResult<String> add(AddAreaTypeParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> edit(EditAreaTypeParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> delete(DelAreaTypeParam param, LansatecCallContext context) throws ServiceException;

    /**
     * The LansatecPageInfo argument selects the page, and each row carries its properties as one
     * joined string.
     */
    LansatecResult<LansatecPageAble<AreaTypeListResult>> page(QueryAreaTypeParam param, LansatecPageInfo page,
            LansatecCallContext context) throws ServiceException;

    /**
     * Same rows as page, but without paging, so the full matching set comes back as a list.
     */
    LansatecResult<List<AreaTypeListResult>> getList(QueryAreaTypeParam param, LansatecCallContext context)
            throws ServiceException;

    /**
     * Returns AreaTypeResult with properties as a typed list, unlike the two list methods.
     */
    LansatecResult<AreaTypeResult> detail(QueryAreaTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException;
}
