/*
 * Creates, edits, deletes and queries image stores; add returns the new store's id as a String.
 * The result types form a chain: ImageStoreResult extends ImageStoreDetailResult, which extends
 * PageImageStoreResult, so list rows carry every detail field while page rows carry only the base
 * fields.
 */
package cn.lansatec.client.organization.service.store.service;

import cn.lansatec.client.organization.service.store.param.AddImageStoreParam;
import cn.lansatec.client.organization.service.store.param.DelImageStoreParam;
import cn.lansatec.client.organization.service.store.param.DetailImageStoreParam;
import cn.lansatec.client.organization.service.store.param.EditImageStoreParam;
import cn.lansatec.client.organization.service.store.param.QueryImageStoreParam;
import cn.lansatec.client.organization.service.store.result.ImageStoreDetailResult;
import cn.lansatec.client.organization.service.store.result.ImageStoreResult;
import cn.lansatec.client.organization.service.store.result.PageImageStoreResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 图库管理
 */
public interface CpImageStoreService {

    LansatecResult<String> add(AddImageStoreParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> edit(EditImageStoreParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> delete(DelImageStoreParam param, LansatecCallContext context) throws ServiceException;

    /**
     * page and list take the same QueryImageStoreParam, but list returns a plain List instead of a
     * page.
     */
    LansatecResult<LansatecPageAble<PageImageStoreResult>> page(QueryImageStoreParam queryImageStoreParam, LansatecCallContext context) throws ServiceException;

    LansatecResult<List<ImageStoreResult>> list(QueryImageStoreParam queryImageStoreParam, LansatecCallContext lansatecContext) throws ServiceException;

    /**
     * Unlike the other methods, detail declares no ServiceException.
     */
    LansatecResult<ImageStoreDetailResult> detail(DetailImageStoreParam param, LansatecCallContext context);
}
