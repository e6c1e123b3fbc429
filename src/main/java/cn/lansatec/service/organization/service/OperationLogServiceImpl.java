/*
 * Records and purges operation logs. addLog copies the add param into an OperationLog entity and
 * inserts it, while delete removes entries by the delete time carried in the param. Both log any
 * mapper failure through the logger inherited from AbstractImagStoreService and rethrow it wrapped
 * in ServiceException; otherwise they return a true success result.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.param.OperationLogAddParam;
import cn.lansatec.client.organization.param.OperationLogDelParam;
import cn.lansatec.client.organization.service.IOperationLogService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.entity.OperationLog;
import cn.lansatec.data.organization.mapper.OperationLogMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class OperationLogServiceImpl extends AbstractImagStoreService implements IOperationLogService {

     @Resource
     private OperationLogMapper operationLogMapper;

    @Override
    public LansatecResult<Boolean> addLog(OperationLogAddParam param, LansatecCallContext context) throws ServiceException {
        try{
            OperationLog log = BeanCopyUtils.copyProperties(param,OperationLog.class);
            operationLogMapper.addLog(log);
        }catch (Exception e){
            logger.error("操作日志新增失败，原因：",e);
            throw new ServiceException(e);
        }
        return LansatecResult.success(true);
    }

    @Override
    public LansatecResult<Boolean> delete(OperationLogDelParam param, LansatecCallContext context) throws ServiceException {
        try{
            // The param's delete time goes straight to the mapper, and the mapper's query decides
            // which rows match it.
            operationLogMapper.deleteByDelTime(param.getDeleteTime());
        }catch (Exception e){
            logger.error("操作日志删除失败，原因：",e);
            throw new ServiceException(e);
        }
        return LansatecResult.success(true);
    }
}
