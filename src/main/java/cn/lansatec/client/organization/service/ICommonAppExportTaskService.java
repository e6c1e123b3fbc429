/*
 * Three export entry points, one per kind. add takes a record task, addOrgExport an organization
 * task and addLabelExport a label task, and each declares ServiceException and returns a String.
 */
package cn.lansatec.client.organization.service;

import cn.lansatec.client.organization.param.ExportLabelTaskParam;
import cn.lansatec.client.organization.param.ExportOrgTaskParam;
import cn.lansatec.client.organization.param.ExportRecordTaskParam;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;

/**
 * 导出人员、机构、标签到下载中心，返回下载中心文件id
 */
public interface ICommonAppExportTaskService {

    String add(LansatecCallContext lansatecCallContext, ExportRecordTaskParam task) throws ServiceException;

    String addOrgExport(LansatecCallContext context, ExportOrgTaskParam task) throws ServiceException;

    String addLabelExport(LansatecCallContext context, ExportLabelTaskParam task) throws ServiceException;
}
