/*
 * Organization management contract covering create, edit and delete, tree browsing, person
 * membership, lookups, and enable or disable. Every method takes a LansatecCallContext and returns
 * a LansatecResult. Queries share QueryOrganizationParam, while tree and getNextTree share
 * NextTreeOrganizationParam.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.AddPersonOrgParam;
import cn.lansatec.client.organization.param.DelPersonOrgParam;
import cn.lansatec.client.organization.param.organization.AddOrganizationParam;
import cn.lansatec.client.organization.param.organization.DelOrganizationParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationParam;
import cn.lansatec.client.organization.param.organization.NextTreeOrganizationParam;
import cn.lansatec.client.organization.param.organization.QueryOrganizationParam;
import cn.lansatec.client.organization.result.NextTreeOrganizationResult;
import cn.lansatec.client.organization.result.TreeOrganizationResult;
import cn.lansatec.client.organization.service.store.result.OrganizationAreaResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;
import java.util.Map;

/**
 * 机构管理
 */
public interface OrganizationService {

    LansatecResult<String> add(AddOrganizationParam param, LansatecCallContext context);

    /**
     * Only edit, tree and listByPage declare ServiceException, so failures elsewhere surface
     * through the result or unchecked exceptions.
     */
    LansatecResult<Boolean> edit(EditOrganizationParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> delete(DelOrganizationParam param, LansatecCallContext context);

    /**
     * Returns nested TreeOrganizationResult nodes, while getNextTree returns one flat level.
     */
    LansatecResult<List<TreeOrganizationResult>> tree(NextTreeOrganizationParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<List<NextTreeOrganizationResult>> getNextTree(NextTreeOrganizationParam param,
            LansatecCallContext context);

    LansatecResult<Boolean> addPerson(AddPersonOrgParam personOrgParam, LansatecCallContext context);

    LansatecResult<Boolean> delPerson(DelPersonOrgParam personOrgParam, LansatecCallContext context);

    LansatecResult<List<OrganizationResult>> getList(QueryOrganizationParam param, LansatecCallContext context);

    /**
     * Paged query with an explicit LansatecPageInfo. listByPage returns a plain list for the same
     * filter.
     */
    LansatecResult<LansatecPageAble<OrganizationResult>> getPage(QueryOrganizationParam param, LansatecPageInfo page,
            LansatecCallContext context);

    LansatecResult<List<OrganizationResult>> listByPage(QueryOrganizationParam param, LansatecCallContext context)
            throws ServiceException;

    LansatecResult<OrganizationResult> detail(QueryOrganizationParam param, LansatecCallContext context);

    /**
     * Returns a String-to-String map instead of full OrganizationResult records.
     */
    LansatecResult<Map<String, String>> listNames(QueryOrganizationParam param, LansatecCallContext context);

    /**
     * Returns one OrganizationAreaResult for the query rather than a list.
     */
    LansatecResult<OrganizationAreaResult> listAreas(QueryOrganizationParam param, LansatecCallContext context);

    /**
     * Takes raw ids and a businessId instead of a param object and returns a map from String to a
     * list of strings.
     */
    LansatecResult<Map<String, List<String>>> getOrg(List<String> ids, String businessId,
            LansatecCallContext lansatecContext);

    /**
     * enable and disable take the same QueryOrganizationParam, which selects the organizations
     * they act on.
     */
    LansatecResult<Boolean> enable(QueryOrganizationParam param, LansatecCallContext lansatecContext);

    LansatecResult<Boolean> disable(QueryOrganizationParam param, LansatecCallContext lansatecContext);
}
