/*
 * Contract for the person registration audit flow. add and edit take an AddPersonAuditParam,
 * auditAgree takes one too, and auditRefuse and the batch calls take only ids. page returns pages
 * of PersonAuditGetResult filtered by PersonAuditQueryParam, userCheck reports progress through
 * PersonAuditResult, and checkById loads one record. Every method takes a LansatecCallContext and
 * declares ServiceException.
 */
package cn.lansatec.client.organization.personaudit.service;

import cn.lansatec.client.organization.personaudit.param.AddPersonAuditParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditCheckParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditQueryParam;
import cn.lansatec.client.organization.personaudit.result.PersonAuditGetResult;
import cn.lansatec.client.organization.personaudit.result.PersonAuditResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;

import java.util.List;

/**
 * 人员注册审核：注册、修改、审核通过（生成人员）、拒绝、分页查询与注册进度查询
 */
public interface IPersonAuditServcie {

    LansatecResult<String> add(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<String> edit(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException;

    /**
     * Takes the full param rather than an id, so the approved person's data travels with the call.
     */
    LansatecResult<String> auditAgree(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> auditRefuse(String id, LansatecCallContext context) throws ServiceException;

    /**
     * The batch variants return a single Boolean for the whole list of ids.
     */
    LansatecResult<Boolean> batchAgree(List<String> ids, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> batchRefuse(List<String> ids, LansatecCallContext context) throws ServiceException;

    LansatecResult<LansatecPageAble<PersonAuditGetResult>> page(PersonAuditQueryParam param, LansatecPageInfo page, LansatecCallContext context) throws ServiceException;

    LansatecResult<PersonAuditResult> userCheck(PersonAuditCheckParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<PersonAuditGetResult> checkById(PersonAuditParam param, LansatecCallContext context) throws ServiceException;
}
