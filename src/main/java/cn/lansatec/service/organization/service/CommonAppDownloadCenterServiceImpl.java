/*
 * Registers download tasks with the message center and later reports their completion or status,
 * keeping each task's call context so follow-up calls can reuse its caller. createDownload
 * resolves the application id for the business id, stores the context in a static map keyed by
 * that business id, then initialises the file and returns the file id. finishDownload and
 * queryDownloadStatus look the context up by business id, so they only reach the message center
 * after createDownload ran for the same id in this JVM. A remote result counts as success only
 * when its code equals the fixed success code string.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.ninca.messagecenter.file.param.FileFinishParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileGetParam;
import cn.lansatec.client.ninca.messagecenter.file.param.FileInitParam;
import cn.lansatec.client.ninca.messagecenter.file.result.FileResult;
import cn.lansatec.client.organization.service.ICommonAppDownloadCenterService;
import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.client.resource.application.service.ApplicationService;
import cn.lansatec.client.resource.common.en.CommonStatusEnum;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.service.organization.common.ComponentInnerKafkaConfig;
import cn.lansatec.service.organization.common.JsonUtils;
import cn.lansatec.service.organization.service.feign.MessageCenterFeignClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CommonAppDownloadCenterServiceImpl implements ICommonAppDownloadCenterService {

    private static final Logger log = LoggerFactory.getLogger(CommonAppDownloadCenterServiceImpl.class);

    @Autowired
    private ApplicationService applicationService;
    @Autowired
    private ComponentInnerKafkaConfig componentInnerKafkaConfig;

    @Resource
    private MessageCenterFeignClient messageCenterFeignClient;

    /**
     * Shared across all instances and threads, it holds the very context object the caller passed,
     * so later changes such as the call time update show through the map. A second createDownload
     * with the same business id replaces the earlier entry, and no method here removes entries.
     */
    private static final Map<String, LansatecCallContext> CXT_MAP = new ConcurrentHashMap<>();

    /**
     * 创建下载任务
     * @param fileName 下载列表展示的文件名称
     * @param businessId 调用方业务id
     */
    @Override
    public String createDownload(LansatecCallContext lansatecCallContext, String fileName, String businessId) {
        try {
            // May be null when no enabled application matches; the null is still set on the
            // context and sent in the init request.
            String applicationId = getApplicationId(businessId);
            lansatecCallContext.setApplicationId(applicationId);
            // Stored before fileInit runs, so the entry stays even when initialisation fails.
            CXT_MAP.put(businessId, lansatecCallContext);
            // 文件初始化
            return fileInit(lansatecCallContext, fileName);

        }catch (ServiceException e){
            // Only ServiceException from the application lookup can arrive here, because fileInit
            // already turns its own failures into RuntimeException.
            log.error("下载任务初始化接口错误", e);
            throw new RuntimeException("下载任务创建失败", e);
        }
    }

    private String fileInit(LansatecCallContext lansatecCallContext, String fileName) throws ServiceException {
        FileInitParam fileInitParam = new FileInitParam();
        fileInitParam.setFileName(fileName);
        fileInitParam.setApplicationId(lansatecCallContext.getApplicationId());
        // Call time is refreshed on the shared context before each remote call, as finish and
        // query also do.
        lansatecCallContext.setCallTime(LansatecDateUtils.getCurrentDate());
        log.info("创建下载任务 context：{}", JsonUtils.toJson(lansatecCallContext));
        try {
            // The context's company id is sent along with the caller; the export service sets that
            // company id to the business id before calling createDownload.
            LansatecResult<String> result = messageCenterFeignClient.initFile(fileInitParam
                    ,lansatecCallContext.getCompany().getCompanyId(), lansatecCallContext.getUser().getCaller());

            if (!"00000000".equals(result.getCode())) {
                log.error("下载任务创建失败,code={},message={}", result.getCode(), result.getMessage()
                );
                // This exception is caught by the catch below, so a bad code and a transport error
                // both reach the caller with the same message, and only the exception message is
                // logged.
                throw new RuntimeException("下载任务创建失败");
            }
            return result.getData();
        } catch (Exception e) {
            log.error("下载任务初始化失败：{}", e.getMessage());
            throw new RuntimeException("下载任务创建失败");
        }
    }

    /**
     * Queries enabled applications for this business id and the configured service code. When
     * several rows come back, the first one's id wins, and an empty or null data list yields null.
     */
    private String getApplicationId(String businessId) throws ServiceException {
        ApplicationQueryParam param = new ApplicationQueryParam();
        param.setBusinessId(businessId);
        param.setStatus(CommonStatusEnum.ENABLE.getCode());
        param.setServiceCode(componentInnerKafkaConfig.getServiceCode());
        List<String> businessIds = new ArrayList<>();
        businessIds.add(businessId);
        param.setBusinessIds(businessIds);
        LansatecResult<List<ApplicationResult>> listLansatecResult = applicationService.query(param);
        String applicationId = null;
        if(!CollectionUtils.isEmpty(listLansatecResult.getData())){
            applicationId = listLansatecResult.getData().get(0).getId();
        }
        return applicationId;
    }

    /**
     * 下载完成回调接口
     * @param businessId 调用方业务id
     * @param fileId 下载任务初始化返回
     * @param path 文件地址
     * @param fileSize 文件字节数，单位byte
     * @param fileStatus 文件状态
     */
    @Override
    public boolean finishDownload(String businessId, String fileId, String path, Long fileSize, Integer fileStatus){
        try {
            FileFinishParam fileFinishParam = new FileFinishParam();
            fileFinishParam.setFileId(fileId);
            fileFinishParam.setFilePath(path);
            fileFinishParam.setFileSize(fileSize);
            fileFinishParam.setFileStatus(fileStatus);
            // Without a context from an earlier createDownload for this business id, no remote
            // call is made and false is returned.
            LansatecCallContext lansatecCallContext = CXT_MAP.get(businessId);
            if (lansatecCallContext == null) {
                log.error("下载任务上下文不存在：businessId={}", businessId);
                return false;
            }
            lansatecCallContext.setCallTime(LansatecDateUtils.getCurrentDate());
            // Here the business id fills the argument slot that fileInit fills with the context's
            // company id.
            LansatecResult<Boolean> result = messageCenterFeignClient.finishFile(fileFinishParam, businessId, lansatecCallContext.getUser().getCaller());
            if ("00000000".equals(result.getCode())) {
                return true;
            }
            log.error("下载任务初始化失败：code={},message={}", result.getCode(), result.getMessage());
        } catch (ServiceException e) {
            log.error("下载任务完成接口错误", e);
        }
        return false;
    }

    /**
     * 查询下载结果状态
     * @param businessId 调用方业务id
     * @param fileId 下载任务初始化返回
     */
    @Override
    public int queryDownloadStatus(String businessId, String fileId) {
        try {
            FileGetParam fileGetParam = new FileGetParam();
            fileGetParam.setFileId(fileId);
            // Returns -1 for a missing context, a non-success code or a ServiceException;
            // otherwise the status comes from the returned file result.
            LansatecCallContext lansatecCallContext = CXT_MAP.get(businessId);
            if (lansatecCallContext == null) {
                log.error("下载任务上下文不存在：businessId={}", businessId);
                return -1;
            }
            lansatecCallContext.setCallTime(LansatecDateUtils.getCurrentDate());
            LansatecResult<FileResult> result = messageCenterFeignClient.getFile(fileGetParam, businessId ,lansatecCallContext.getUser().getCaller());
            if ("00000000".equals(result.getCode())) {
                return result.getData().getStatus();
            }
            log.error("下载任务初始化失败：code={},message={}", result.getCode(), result.getMessage());
        } catch (ServiceException e) {
            log.error("下载任务完成接口错误", e);
        }
        return -1;
    }
}
