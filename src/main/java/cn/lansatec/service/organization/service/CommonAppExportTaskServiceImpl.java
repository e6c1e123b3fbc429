/*
 * Starts person, organisation and label exports. Each one builds a timestamped display name,
 * rewrites the caller's context, registers a download with the download center, then hands the
 * task, now carrying the file id and name, to the export executor. The returned file id is what
 * callers later pass to finish or query the download. The context rewrite must come before
 * createDownload, because the init request takes its company id and caller from that context.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.param.ExportLabelTaskParam;
import cn.lansatec.client.organization.param.ExportOrgTaskParam;
import cn.lansatec.client.organization.param.ExportRecordTaskParam;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonService;
import cn.lansatec.client.organization.service.ICommonAppDownloadCenterService;
import cn.lansatec.client.organization.service.ICommonAppExportTaskService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.session.company.CompanyContext;
import cn.lansatec.cloud.session.user.UserContext;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.CommonDownloadDataConfig;
import cn.lansatec.service.organization.common.ComponentInnerKafkaConfig;
import cn.lansatec.service.organization.export.CommonAppExportExecuteTask;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;

@Service
@EnableAsync
public class CommonAppExportTaskServiceImpl extends AbstractImagStoreService implements ICommonAppExportTaskService {

    private static final Logger log = LoggerFactory.getLogger(CommonAppExportTaskServiceImpl.class);

    @Autowired
    private ICommonAppDownloadCenterService commonAppDownloadCenterService;

    @Autowired
    private ImgStorePersonService imgStorePersonService;
    @Autowired
    private CommonAppExportExecuteTask commonAppExportExecuteTask;
    @Autowired
    private CommonDownloadDataConfig commonAppRecordDataConfig;

    @Autowired
    private ComponentInnerKafkaConfig componentInnerKafkaConfig;

    /**
     * Display name prefixes for the three export kinds; createFileName appends the timestamp.
     */
    String fileName = "人员信息";
    String orgFileName = "机构信息";
    String labelFileName = "标签信息";

    /**
     * 添加任务
     */
    public String add(LansatecCallContext lansatecCallContext, ExportRecordTaskParam task) throws ServiceException {
        String name = createFileName(fileName);
        logger.info("创建下载任务，任务文件名称：name = {}", name);
        // The context passed in is changed in place, and that same object is then stored by the
        // download center and handed to the executor.
        updateLansatecContext(lansatecCallContext, task);
        // 创建下载任务
        String fileId = commonAppDownloadCenterService.createDownload(lansatecCallContext, name, task.getBusinessId());
        // 更新task业务参数
        task.setFileId(fileId);
        task.setFileName(name);
        // 执行人员导出任务
        commonAppExportExecuteTask.execute(task, lansatecCallContext);
        return fileId;
    }

    public String addOrgExport(LansatecCallContext context, ExportOrgTaskParam task) throws ServiceException {
        String name = createFileName(orgFileName);
        logger.info("创建下载任务，任务文件名称：name = {}", name);
        // A throwaway record param whose only job is to carry the business id into
        // updateLansatecContext.
        ExportRecordTaskParam taskParam = new ExportRecordTaskParam();
        taskParam.setBusinessId(task.getBusinessId());
        updateLansatecContext(context, taskParam);
        // 创建下载任务
        String fileId = commonAppDownloadCenterService.createDownload(context, name, task.getBusinessId());
        // 更新task业务参数
        task.setFileId(fileId);
        task.setFileName(name);
        // 执行机构导出任务
        commonAppExportExecuteTask.executeOrg(task, context);
        return fileId;
    }

    public String addLabelExport(LansatecCallContext context, ExportLabelTaskParam task) throws ServiceException {
        String name = createFileName(labelFileName);
        logger.info("创建下载任务，任务文件名称：name = {}", name);
        // As in addOrgExport, a record param serves only to carry the business id into
        // updateLansatecContext.
        ExportRecordTaskParam taskParam = new ExportRecordTaskParam();
        taskParam.setBusinessId(task.getBusinessId());
        updateLansatecContext(context, taskParam);
        // 创建下载任务
        String fileId = commonAppDownloadCenterService.createDownload(context, name, task.getBusinessId());
        // 更新task业务参数
        task.setFileId(fileId);
        task.setFileName(name);
        // 执行标签导出任务
        commonAppExportExecuteTask.executeLabel(task, context);
        return fileId;
    }

    /**
     * Sets the service code, replaces the user with a new one that holds only caller and caller
     * name, and replaces the company with one whose id is the business id. The context must
     * already have a user.
     */
    private void updateLansatecContext(LansatecCallContext lansatecCallContext, ExportRecordTaskParam task) {
        lansatecCallContext.setServiceCode(componentInnerKafkaConfig.getServiceCode());
        // 只保留调用者信息
        UserContext userContext = new UserContext();
        userContext.setCaller(lansatecCallContext.getUser().getCaller());
        userContext.setCallerName(lansatecCallContext.getUser().getCallerName());
        lansatecCallContext.setUser(userContext);
        // 以业务id作为公司id
        CompanyContext companyContext = new CompanyContext();
        companyContext.setCompanyId(task.getBusinessId());
        lansatecCallContext.setCompany(companyContext);
    }

    /**
     * 创建下载任务名称
     */
    private String createFileName(String type){

        // Fields are appended without zero padding, so month 3 and day 5 give "35" after the year,
        // and a time of 9:07:03 gives "973". Two calls in the same second produce the same name.
        StringBuilder nameBuilder = new StringBuilder();
        LocalDateTime now = LocalDateTime.now();
        nameBuilder.append(type);
        nameBuilder.append("_");
        nameBuilder.append(now.getYear()).append(now.getMonthValue()).append(now.getDayOfMonth());
        nameBuilder.append("_");
        nameBuilder.append(now.getHour()).append(now.getMinute()).append(now.getSecond());
        return nameBuilder.toString();
    }
}
