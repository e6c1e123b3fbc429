/*
 * Contract for area create, edit and delete, tree browsing and unit links. Each method takes a
 * LansatecCallContext and wraps its answer in a LansatecResult. getList, getPage and detail share
 * QueryAreaParam and return the store-layer AreaResult.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.AddAreaParam;
import cn.lansatec.client.organization.param.AddUnitAreaParam;
import cn.lansatec.client.organization.param.DelAreaParam;
import cn.lansatec.client.organization.param.DelUnitAreaParam;
import cn.lansatec.client.organization.param.EditAreaParam;
import cn.lansatec.client.organization.param.NextTreeAreaParam;
import cn.lansatec.client.organization.param.QueryAreaParam;
import cn.lansatec.client.organization.result.NextTreeAreaResult;
import cn.lansatec.client.organization.result.TreeAreaResult;
import cn.lansatec.client.organization.service.store.result.AreaResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 区域管理
 */
public interface AreaService {

    /**
     * None of these methods declares a checked exception, so implementations report failure
     * through the LansatecResult or unchecked exceptions.
     */
    LansatecResult<String> add(AddAreaParam addAreaParam, LansatecCallContext context);

    LansatecResult<Boolean> edit(EditAreaParam editAreaParam, LansatecCallContext context);

    LansatecResult<Boolean> delete(DelAreaParam delAreaParam, LansatecCallContext context);

    /**
     * tree and getNextTree both take NextTreeAreaParam. tree returns nested TreeAreaResult nodes,
     * while getNextTree returns a single flat level.
     */
    LansatecResult<List<TreeAreaResult>> tree(NextTreeAreaParam treeAreaParam, LansatecCallContext context);

    LansatecResult<List<NextTreeAreaResult>> getNextTree(NextTreeAreaParam nextTreeAreaParam, LansatecCallContext context);

    /**
     * addUnit and delUnit take separate parameter types and return only a Boolean result.
     */
    LansatecResult<Boolean> addUnit(AddUnitAreaParam unitAreaParam, LansatecCallContext context);

    LansatecResult<Boolean> delUnit(DelUnitAreaParam delUnitAreaParam, LansatecCallContext context);

    LansatecResult<List<AreaResult>> getList(QueryAreaParam queryAreaParam, LansatecCallContext context);

    /**
     * Paged form of getList that takes the same filter plus a LansatecPageInfo and returns a
     * LansatecPageAble page instead of the full list.
     */
    LansatecResult<LansatecPageAble<AreaResult>> getPage(QueryAreaParam queryAreaParam, LansatecPageInfo lansatecPageInfo,
            LansatecCallContext context);

    LansatecResult<AreaResult> detail(QueryAreaParam queryAreaParam, LansatecCallContext context);
}
