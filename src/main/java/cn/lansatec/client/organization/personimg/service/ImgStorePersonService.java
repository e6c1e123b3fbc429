/*
 * Person management contract covering creation, paging and listing, editing, detail, deletion,
 * template download, batch import, lookup by unique attribute and system account binding. Every
 * call except addExt takes a LansatecCallContext; addExt receives businessId and userId directly.
 * The query-style calls share QueryImgPersonParam, and edit and editSync share EditImgPersonParam.
 */
package cn.lansatec.client.organization.personimg.service;

import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;
import cn.lansatec.client.organization.personimg.param.BatchImportParam;
import cn.lansatec.client.organization.personimg.param.DetailImgPersonParam;
import cn.lansatec.client.organization.personimg.param.EditImgPersonParam;
import cn.lansatec.client.organization.personimg.param.QueryImgPersonParam;
import cn.lansatec.client.organization.personimg.param.SyncAccountParam;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonGetResult;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonResult;
import cn.lansatec.client.organization.personimg.result.UserAccountCheckResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.io.OutputStream;
import java.util.List;

/**
 * 人员管理
 */
public interface ImgStorePersonService {

    LansatecResult<String> add(AddImgPersonParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Takes the same param as add, but the enterprise and user ids are passed as plain strings
     * where add takes a context.
     */
    LansatecResult<String> addExt(AddImgPersonParam param, String businessId, String userId) throws ServiceException;

    /**
     * The only call here that takes a LansatecPageInfo; listByPage takes the filter alone.
     */
    LansatecResult<LansatecPageAble<ImgStorePersonGetResult>> page(QueryImgPersonParam param, LansatecPageInfo page,
            LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> edit(EditImgPersonParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> editSync(EditImgPersonParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<ImgStorePersonGetResult> detail(DetailImgPersonParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<List<ImgStorePersonGetResult>> listPerson(QueryImgPersonParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<List<ImgStorePersonGetResult>> listByPage(QueryImgPersonParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<List<ImgStorePersonGetResult>> gets(QueryImgPersonParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<Boolean> delete(QueryImgPersonParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Takes the caller's OutputStream and returns a plain String instead of a LansatecResult; from
     * here to the end, no method declares ServiceException.
     */
    String downloadPersonTemplate(OutputStream outputStream, LansatecCallContext context);

    LansatecResult<List<ImgStorePersonResult>> getByUniqueCondition(QueryImgPersonParam param,
            LansatecCallContext context);

    LansatecResult<Boolean> batchPerson(BatchImportParam param, LansatecCallContext context);

    /**
     * Returns UserAccountCheckResult rows, so a caller can see existing account links before
     * calling syncAccountBind.
     */
    LansatecResult<List<UserAccountCheckResult>> syncAccountCheck(QueryImgPersonParam param,
            LansatecCallContext context);

    LansatecResult<Boolean> syncAccountBind(SyncAccountParam param, LansatecCallContext context);

    LansatecResult<Boolean> syncAccountUnbind(SyncAccountParam param, LansatecCallContext context);
}
