/*
 * Operation log contract with add and delete. Each takes its own parameter type and the call
 * context, returns a Boolean result and declares ServiceException.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.OperationLogAddParam;
import cn.lansatec.client.organization.param.OperationLogDelParam;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;

/**
 * 操作日志
 */
public interface IOperationLogService {

    LansatecResult<Boolean> addLog(OperationLogAddParam param, LansatecCallContext context) throws ServiceException;

    LansatecResult<Boolean> delete(OperationLogDelParam param, LansatecCallContext context) throws ServiceException;
}
