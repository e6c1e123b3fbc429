/*
 * Label management contract covering label create, edit and delete, person membership and several
 * list shapes. All reads take PageLabelParam.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.AddLabelParam;
import cn.lansatec.client.organization.param.DelLabelParam;
import cn.lansatec.client.organization.param.DelPersonLabelParam;
import cn.lansatec.client.organization.param.EditLabelParam;
import cn.lansatec.client.organization.param.LabelAddPersonParam;
import cn.lansatec.client.organization.param.LabelResult;
import cn.lansatec.client.organization.param.PageLabelParam;
import cn.lansatec.client.organization.result.PageLabelResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 标签管理
 */
public interface LabelService {

    LansatecResult<String> add(AddLabelParam addLabelParam, LansatecCallContext context);

    LansatecResult<Boolean> edit(EditLabelParam param, LansatecCallContext context);

    LansatecResult<Boolean> delete(DelLabelParam delLabelParam, LansatecCallContext context);

    /**
     * There is no LansatecPageInfo argument, unlike AreaService.getPage, so paging must travel in
     * PageLabelParam or the context.
     */
    LansatecResult<LansatecPageAble<PageLabelResult>> page(PageLabelParam pageLabelParam, LansatecCallContext context);

    /**
     * Returns the same PageLabelResult rows as a plain list and, unlike page, declares
     * ServiceException.
     */
    LansatecResult<List<PageLabelResult>> listByPage(PageLabelParam param, LansatecCallContext context)
            throws ServiceException;

    /**
     * Returns LabelResult from the param package rather than PageLabelResult, so the fields differ
     * from the page rows.
     */
    LansatecResult<List<LabelResult>> getAllLabels(PageLabelParam param, LansatecCallContext context);

    LansatecResult<Boolean> addPerson(LabelAddPersonParam personParam, LansatecCallContext context);

    LansatecResult<Boolean> delPerson(DelPersonLabelParam param, LansatecCallContext context);

    /**
     * Looks up a single label with the same PageLabelParam used for listing.
     */
    LansatecResult<LabelResult> detail(PageLabelParam param, LansatecCallContext context);
}
