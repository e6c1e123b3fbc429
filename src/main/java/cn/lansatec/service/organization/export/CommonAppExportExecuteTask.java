/*
 * Runs three asynchronous export jobs for the download center: one for persons, one for
 * organizations and one for labels. Each job copies its task into a query parameter and fetches
 * the records. It then builds a column list and hands both to a handler whose process() returns
 * the path of a zip on local disk. Before uploading through exportUpload, the job checks the
 * download status again. exportUpload either sends the zip in chunks through FilePartManager or
 * stores a fixed byte payload when there is no file, and always deletes the local zip afterwards.
 * After storing, a further status check either finishes the download record or deletes the stored
 * file, and any failure marks the record ERROR.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.batch.param.download.FilePartFinishPara;
import cn.lansatec.client.organization.batch.param.download.FilePartInitResult;
import cn.lansatec.client.organization.common.enums.FileStatusEnum;
import cn.lansatec.client.organization.param.ExportLabelTaskParam;
import cn.lansatec.client.organization.param.ExportOrgTaskParam;
import cn.lansatec.client.organization.param.ExportRecordTaskParam;
import cn.lansatec.client.organization.param.PageLabelParam;
import cn.lansatec.client.organization.param.organization.QueryOrganizationParam;
import cn.lansatec.client.organization.personimg.param.QueryImgPersonParam;
import cn.lansatec.client.organization.personimg.result.ImgPersonProGetResult;
import cn.lansatec.client.organization.personimg.result.ImgStorePersonGetResult;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonPropertiesService;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonService;
import cn.lansatec.client.organization.result.PageLabelResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.service.ICommonAppDownloadCenterService;
import cn.lansatec.client.organization.service.ICommonAppFileManageService;
import cn.lansatec.client.organization.service.ICommonStorageService;
import cn.lansatec.client.organization.service.LabelService;
import cn.lansatec.client.organization.service.OrganizationService;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.intelligent.davinci.storage.manager.FilePartManager;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.CommonDownloadDataConfig;
import cn.lansatec.service.organization.common.MultipartFileUtils;
import cn.lansatec.service.organization.config.ChannelFileReader;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.util.Base64Utils;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description ：common项目，下载中心-导出功能
 */
@Slf4j
@Service
@EnableAsync
public class CommonAppExportExecuteTask extends AbstractImagStoreService {

    /**
     * Reads a download's current status and closes the record with its file path, size and final
     * status code; the jobs and both uploadFile variants use it.
     */
    @Autowired
    private ICommonAppDownloadCenterService commonAppDownloadCenterService;

    /**
     * Shared template configuration; the jobs only copy it before changing values, while
     * uploadFile reads its compression type directly as the stored file name suffix.
     */
    @Autowired
    private CommonDownloadDataConfig commonDownloadDataConfig;

    /**
     * Stores the fixed payload in one call and deletes a stored file when the download is no
     * longer in a state to be finished.
     */
    @Autowired
    private ICommonStorageService commonAppStorageService;

    @Autowired
    private ImgStorePersonService imgStorePersonService;

    @Autowired
    private OrganizationService organizationService;

    @Autowired
    private LabelService labelService;

    /**
     * Supplies the business's configured person columns, to which execute appends three more.
     */
    @Autowired
    private ImgStorePersonPropertiesService imgStorePersonPropertiesService;

    /**  分片上传服务 */
    @Autowired
    private ICommonAppFileManageService iCommonAppFileManageService;
    /**  分片上传manager */
    @Autowired
    private FilePartManager filePartManager;
    /**  文件上传manager */
    @Autowired
    private FileStorageManager fileStorageManager;

    /**  分片上传分片大小*/
    @Value("${lansatec.common-app.download.shardingSize}")
    private Integer shardingSize;

    /**
     * Map key for person data, but also the name passed to all three handlers and the name given
     * to every uploaded chunk, whatever the export type.
     */
    String fileName = "人员信息";

    /**
     * Map key for organization data; the org handler itself still receives fileName.
     */
    String orgFileName = "机构信息";

    /**
     * Map key for label data; the label handler itself still receives fileName.
     */
    String labelFileName = "标签信息";


    @Async
    public void execute(ExportRecordTaskParam task, LansatecCallContext lansatecCallContext) {
        logger.info("开始执行人员信息导出功能");

        QueryImgPersonParam queryImgPersonParam = new QueryImgPersonParam();
        // Copies same-named properties, so the task's filters and paging values carry over into
        // the person query.
        BeanUtils.copyProperties(task, queryImgPersonParam);

        try {
            // One listByPage call returns every row the export will contain; the paging values
            // copied from the task decide how many that is.
            LansatecResult<List<ImgStorePersonGetResult>> recordList = getPersonData(queryImgPersonParam, lansatecCallContext);
            // No records end here, and the empty upload still completes the download record.
            if (CollectionUtils.isEmpty(recordList.getData())) {
                logger.info("查询导出记录为空, businessId = {}, task = {}", task.getBusinessId(), task);
                // 空数据
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            } else {
                logger.info("导出记录总数为{}", recordList.getData().size());
            }

            Map<String, List<ImgStorePersonGetResult>> dataMap = new HashMap<>();
            // A single-entry map keyed by the sheet name is what the handler receives as its data.
            dataMap.put(fileName, recordList.getData());

            // A null data object here throws NullPointerException inside the try, which ends in
            // the ERROR path.
            PersonProListResult personProListResult = imgStorePersonPropertiesService.getList(task.getBusinessId()).getData();
            // This list is the one held by personProListResult, so the appends below change the
            // columns the handler sees.
            List<ImgPersonProGetResult> properties = personProListResult.getProperties();

            // 新增 门禁设备在线 属性
            ImgPersonProGetResult result1 = new ImgPersonProGetResult();
            result1.setId("1");
            result1.setName("门禁设备（在线）");
            result1.setCode("onlineDevices");
            result1.setStatus(0);
            result1.setType((short) 1);
            result1.setOrderNum(17);
            result1.setHasDefault(1);

            // 新增 门禁设备离线 属性
            ImgPersonProGetResult result2 = new ImgPersonProGetResult();
            result2.setId("2");
            result2.setName("门禁设备（离线）");
            result2.setCode("offlineDevices");
            result2.setStatus(0);
            result2.setType((short) 1);
            result2.setOrderNum(18);
            result2.setHasDefault(1);

            // 新增 派梯楼层权限 属性
            ImgPersonProGetResult result3 = new ImgPersonProGetResult();
            result3.setId("3");
            result3.setName("派梯楼层权限");
            result3.setCode("floorNames");
            result3.setStatus(0);
            result3.setType((short) 1);
            result3.setOrderNum(19);
            result3.setHasDefault(1);

            // Appended after the configured properties, so the three fixed columns come last in
            // list order.
            properties.add(result1);
            properties.add(result2);
            properties.add(result3);
            logger.info("导出的字段属性为：{}", JSONObject.toJSON(properties));

            //设置excel参数
            // Each task sets its own copy of the configuration, as tasks run at once on other threads.
            CommonDownloadDataConfig dataConfig = new CommonDownloadDataConfig();
            BeanUtils.copyProperties(commonDownloadDataConfig, dataConfig);
            // Row limit and image inclusion come from the task, overriding the copied defaults for
            // this job only.
            dataConfig.setExcelMaxRows(task.getExcelMaxRows());
            dataConfig.setHasContainImage(task.getHasContainImage());
            // process() builds the export files and returns the zip path used by the cancellation
            // check and the upload below.
            Path zipPath = new CommonAppExportFileHandler(task.getBusinessId(), fileName, task.getFileId(), dataMap,
                    dataConfig,
                    fileStorageManager, commonAppDownloadCenterService, personProListResult).process();

            //正在生成文件
            int status = commonAppDownloadCenterService.queryDownloadStatus(task.getBusinessId(), task.getFileId());
            if (status > 1) {
                logger.info("下载中心已取消下载文件，fileId = {}", task.getFileId());
                Files.deleteIfExists(zipPath);
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            }
            //压缩文件生成完成，上传文件
            exportUpload(task.getBusinessId(), task.getFileId(), zipPath.toString());
        } catch (Exception e) {
            logger.error("导出人员任务失败：{}", e.getMessage());
            commonAppDownloadCenterService.finishDownload(task.getBusinessId(), task.getFileId(), null, null, FileStatusEnum.ERROR.getCode());
            throw new RuntimeException("执行导出人员记录任务异常");
        }
    }

    /**
     * 导出机构信息
     */
    @Async
    public void executeOrg(ExportOrgTaskParam task, LansatecCallContext context) {
        // Same flow as execute, but with a fixed column list and no business-configured
        // properties.
        logger.info("开始执行机构信息导出功能");

        QueryOrganizationParam queryOrganizationParam = new QueryOrganizationParam();
        // Same-named task properties become organization query filters and paging.
        BeanUtils.copyProperties(task, queryOrganizationParam);

        try {
            // A null result throws NullPointerException on getData below, which the catch turns
            // into an ERROR record.
            LansatecResult<List<OrganizationResult>> recordList = getOrgData(queryOrganizationParam, context);
            if (CollectionUtils.isEmpty(recordList.getData())) {
                logger.info("查询导出记录为空, businessId = {}, task = {}", task.getBusinessId(), task);
                // 空数据
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            } else {
                logger.info("导出记录总数为{}", recordList.getData().size());
            }

            Map<String, List<OrganizationResult>> dataMap = new HashMap<>();
            dataMap.put(orgFileName, recordList.getData());

            // 导出字段定义
            PersonProListResult personProListResult = new PersonProListResult();
            List<ImgPersonProGetResult> properties = new ArrayList<>();
            ImgPersonProGetResult result1 = new ImgPersonProGetResult();
            result1.setId("1");
            result1.setName("机构名称");
            result1.setCode("name");
            result1.setStatus(0);
            result1.setType((short) 1);
            result1.setOrderNum(1);
            result1.setHasDefault(1);
            ImgPersonProGetResult result2 = new ImgPersonProGetResult();
            result2.setId("2");
            result2.setName("机构id");
            result2.setCode("id");
            result2.setStatus(0);
            result2.setType((short) 1);
            result2.setOrderNum(2);
            result2.setHasDefault(1);
            ImgPersonProGetResult result3 = new ImgPersonProGetResult();
            result3.setId("3");
            result3.setName("机构类型");
            result3.setCode("type");
            result3.setStatus(0);
            result3.setType((short) 1);
            result3.setOrderNum(3);
            result3.setHasDefault(1);
            ImgPersonProGetResult result4 = new ImgPersonProGetResult();
            result4.setId("4");
            result4.setName("人员数量");
            result4.setCode("personCount");
            result4.setStatus(0);
            result4.setType((short) 1);
            result4.setOrderNum(4);
            result4.setHasDefault(1);
            ImgPersonProGetResult result5 = new ImgPersonProGetResult();
            result5.setId("5");
            // The column title itself documents that isDel value 0 is shown as enabled.
            result5.setName("状态：0-已启用");
            result5.setCode("isDel");
            result5.setStatus(0);
            result5.setType((short) 1);
            result5.setOrderNum(5);
            result5.setHasDefault(1);
            ImgPersonProGetResult result6 = new ImgPersonProGetResult();
            result6.setId("6");
            result6.setName("门禁设备（在线）");
            result6.setCode("onlineDevices");
            result6.setStatus(0);
            result6.setType((short) 1);
            result6.setOrderNum(6);
            result6.setHasDefault(1);
            ImgPersonProGetResult result7 = new ImgPersonProGetResult();
            result7.setId("7");
            result7.setName("门禁设备（离线）");
            result7.setCode("offlineDevices");
            result7.setStatus(0);
            result7.setType((short) 1);
            result7.setOrderNum(7);
            result7.setHasDefault(1);
            ImgPersonProGetResult result8 = new ImgPersonProGetResult();
            result8.setId("8");
            result8.setName("派梯楼层权限");
            result8.setCode("floorNames");
            result8.setStatus(0);
            result8.setType((short) 1);
            result8.setOrderNum(8);
            result8.setHasDefault(1);
            // Insertion order is id order, so list position and orderNum agree.
            properties.add(result1);
            properties.add(result2);
            properties.add(result3);
            properties.add(result4);
            properties.add(result5);
            properties.add(result6);
            properties.add(result7);
            properties.add(result8);
            personProListResult.setProperties(properties);
            logger.info("导出的字段属性为：{}", JSONObject.toJSON(properties));

            //设置excel参数
            // Each task sets its own copy of the configuration, as tasks run at once on other threads.
            CommonDownloadDataConfig dataConfig = new CommonDownloadDataConfig();
            BeanUtils.copyProperties(commonDownloadDataConfig, dataConfig);
            // Only the row limit is overridden; hasContainImage keeps the shared default.
            dataConfig.setExcelMaxRows(task.getExcelMaxRows());
            Path zipPath = new CommonAppExportFileByOrgHandler(task.getBusinessId(), fileName, task.getFileId(), dataMap,
                    dataConfig,
                    fileStorageManager, commonAppDownloadCenterService, personProListResult).process();

            //正在生成文件
            int status = commonAppDownloadCenterService.queryDownloadStatus(task.getBusinessId(), task.getFileId());
            if (status > 1) {
                logger.info("下载中心已取消下载文件，fileId = {}", task.getFileId());
                Files.deleteIfExists(zipPath);
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            }
            //压缩文件生成完成，上传文件
            exportUpload(task.getBusinessId(), task.getFileId(), zipPath.toString());
        } catch (Exception e) {
            logger.error("导出机构任务失败：{}", e);
            commonAppDownloadCenterService.finishDownload(task.getBusinessId(), task.getFileId(), null, null, FileStatusEnum.ERROR.getCode());
            throw new RuntimeException("执行导出机构信息任务异常");
        }
    }

    /**
     * 导出标签信息
     */
    @Async
    public void executeLabel(ExportLabelTaskParam task, LansatecCallContext context) {
        // Same flow as executeOrg, with label data and label columns.
        logger.info("开始执行标签信息导出功能");

        PageLabelParam pageLabelParam = new PageLabelParam();
        // Same-named task properties become the label query's filters and paging.
        BeanUtils.copyProperties(task, pageLabelParam);

        try {
            LansatecResult<List<PageLabelResult>> recordList = getLabelData(pageLabelParam, context);
            if (CollectionUtils.isEmpty(recordList.getData())) {
                logger.info("查询导出记录为空, businessId = {}, task = {}", task.getBusinessId(), task);
                // 空数据
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            } else {
                logger.info("导出记录总数为{}", recordList.getData().size());
            }

            Map<String, List<PageLabelResult>> dataMap = new HashMap<>();
            dataMap.put(labelFileName, recordList.getData());

            // 导出字段定义
            PersonProListResult personProListResult = new PersonProListResult();
            List<ImgPersonProGetResult> properties = new ArrayList<>();
            ImgPersonProGetResult result1 = new ImgPersonProGetResult();
            result1.setId("1");
            result1.setName("标签名称");
            result1.setCode("name");
            result1.setStatus(0);
            result1.setType((short) 1);
            result1.setOrderNum(1);
            result1.setHasDefault(1);
            ImgPersonProGetResult result2 = new ImgPersonProGetResult();
            result2.setId("2");
            result2.setName("标签id");
            result2.setCode("id");
            result2.setStatus(0);
            result2.setType((short) 1);
            result2.setOrderNum(2);
            result2.setHasDefault(1);
            ImgPersonProGetResult result3 = new ImgPersonProGetResult();
            result3.setId("3");
            result3.setName("标签编号");
            result3.setCode("code");
            result3.setStatus(0);
            result3.setType((short) 1);
            result3.setOrderNum(3);
            result3.setHasDefault(1);
            ImgPersonProGetResult result4 = new ImgPersonProGetResult();
            result4.setId("4");
            result4.setName("人员数量");
            result4.setCode("personCount");
            result4.setStatus(0);
            result4.setType((short) 1);
            result4.setOrderNum(4);
            result4.setHasDefault(1);
            ImgPersonProGetResult result5 = new ImgPersonProGetResult();
            result5.setId("5");
            result5.setName("标签类型：0-手动创建，1-应用初始，2-应用创建");
            result5.setCode("addType");
            result5.setStatus(0);
            result5.setType((short) 1);
            result5.setOrderNum(5);
            result5.setHasDefault(1);
            ImgPersonProGetResult result6 = new ImgPersonProGetResult();
            result6.setId("6");
            result6.setName("门禁设备（在线）");
            result6.setCode("onlineDevices");
            result6.setStatus(0);
            result6.setType((short) 1);
            result6.setOrderNum(6);
            result6.setHasDefault(1);
            ImgPersonProGetResult result7 = new ImgPersonProGetResult();
            result7.setId("7");
            result7.setName("门禁设备（离线）");
            result7.setCode("offlineDevices");
            result7.setStatus(0);
            result7.setType((short) 1);
            result7.setOrderNum(7);
            result7.setHasDefault(1);
            ImgPersonProGetResult result8 = new ImgPersonProGetResult();
            result8.setId("8");
            result8.setName("派梯楼层权限");
            result8.setCode("floorNames");
            result8.setStatus(0);
            result8.setType((short) 1);
            result8.setOrderNum(8);
            result8.setHasDefault(1);
            // List order follows orderNum 1 to 8.
            properties.add(result1);
            properties.add(result2);
            properties.add(result3);
            properties.add(result4);
            properties.add(result5);
            properties.add(result6);
            properties.add(result7);
            properties.add(result8);
            personProListResult.setProperties(properties);
            logger.info("导出的字段属性为：{}", JSONObject.toJSON(properties));

            //设置excel参数
            // Each task sets its own copy of the configuration, as tasks run at once on other threads.
            CommonDownloadDataConfig dataConfig = new CommonDownloadDataConfig();
            BeanUtils.copyProperties(commonDownloadDataConfig, dataConfig);
            // As with organizations, only the row limit comes from the task.
            dataConfig.setExcelMaxRows(task.getExcelMaxRows());
            Path zipPath = new CommonAppExportFileByLabelHandler(task.getBusinessId(), fileName, task.getFileId(), dataMap,
                    dataConfig,
                    fileStorageManager, commonAppDownloadCenterService, personProListResult).process();

            //正在生成文件
            int status = commonAppDownloadCenterService.queryDownloadStatus(task.getBusinessId(), task.getFileId());
            if (status > 1) {
                logger.info("下载中心已取消下载文件，fileId = {}", task.getFileId());
                Files.deleteIfExists(zipPath);
                exportUpload(task.getBusinessId(), task.getFileId(), null);
                return;
            }
            //压缩文件生成完成，上传文件
            exportUpload(task.getBusinessId(), task.getFileId(), zipPath.toString());
        } catch (Exception e) {
            logger.error("导出标签任务失败：{}", e);
            commonAppDownloadCenterService.finishDownload(task.getBusinessId(), task.getFileId(), null, null, FileStatusEnum.ERROR.getCode());
            throw new RuntimeException("执行导出标签信息任务异常");
        }
    }

    /**
     * 获取导出的人员数据
     */
    private LansatecResult<List<ImgStorePersonGetResult>> getPersonData(QueryImgPersonParam queryImgPersonParam, LansatecCallContext lansatecCallContext) {
        // A placeholder that is replaced whenever listByPage returns; the service's result is
        // returned as is, even when it carries no data.
        LansatecResult<List<ImgStorePersonGetResult>> recordList = new LansatecResult<>();
        // A query failure is rethrown, so the caller marks the download record ERROR. A result
        // without data still goes down the empty-export path through the caller's isEmpty check.
        try {
            recordList = imgStorePersonService.listByPage(queryImgPersonParam, lansatecCallContext);
        } catch (Exception e) {
            logger.error("查询记录数据失败");
            throw new RuntimeException("查询记录数据失败", e);
        }
        return recordList;
    }

    /**
     * 获取导出的机构数据
     */
    private LansatecResult<List<OrganizationResult>> getOrgData(QueryOrganizationParam param, LansatecCallContext context) {
        // Any exception from the organization service is wrapped with its cause, and the caller's
        // catch then marks the record ERROR.
        LansatecResult<List<OrganizationResult>> recordList = new LansatecResult<>();
        try {
            recordList = organizationService.listByPage(param, context);
        } catch (Exception e) {
            logger.error("查询机构记录数据失败");
            throw new RuntimeException("查询机构记录数据失败", e);
        }
        return recordList;
    }

    /**
     * 获取导出的标签数据
     */
    private LansatecResult<List<PageLabelResult>> getLabelData(PageLabelParam param, LansatecCallContext lansatecCallContext) {
        // Same contract as getPersonData, for labels.
        LansatecResult<List<PageLabelResult>> recordList = new LansatecResult<>();
        try {
            recordList = labelService.listByPage(param, lansatecCallContext);
        } catch (Exception e) {
            logger.error("查询标签记录数据失败");
            throw new RuntimeException("查询标签记录数据失败", e);
        }
        return recordList;
    }

    /**
     * 将导出的文件生成的zip上传到文件管理中心
     *
     * @param zipPathStr 如果为null，生成空zip
     */
    private void exportUpload(String businessId, String fileId, String zipPathStr) throws IOException {
        // A non-blank path selects the chunked upload of the zip; null or blank selects the
        // single-call upload of the fixed payload.
        try {
            if (StringUtils.isNotBlank(zipPathStr)) {
                // 执行上传
                //默认使用分片上传
                uploadFile(businessId, fileId, zipPathStr);
            } else {
                //空数据上传
                byte[] data = Base64Utils.decodeFromString("UEsDBBQACAgIAAuPmlAAAAAAAAAAAAAAAAAGAAAAZW1wdHkvAwBQSwcIAAAAAAIAAAAAAAAAUEsBAhQAFAAICAgAC4+aUAAAAAACAAAAAAAAAAYAAAAAAAAAAAAAAAAAAAAAAGVtcHR5L1BLBQYAAAAAAQABADQAAAA2AAAAAAA=");
                uploadFile(businessId, fileId, data, data.length);
            }
        } catch (Exception e) {
            logger.error("将导出文件生成的zip上传到文件管理中心发生异常：{}", e.getMessage());
            throw new RuntimeException("将导出文件生成的zip上传到文件管理中心发生异常");
        } finally {
            // 删除压缩包
            logger.debug("删除压缩包：{}", zipPathStr);
            // Runs after success and failure alike; on the cancellation path the zip was already
            // deleted, so exists() is false and nothing happens. A failing delete throws
            // IOException, which is why the method declares it.
            if (zipPathStr != null) {
                File file = new File(zipPathStr);
                if (file.exists()) {
                    Files.delete(file.toPath());
                }
            }
        }
    }

    /**
     * 上传文件
     */
    private void uploadFile(String businessId, String fileId, byte[] data, long fileSize) {
        // The stored name is the UUID with dashes removed plus the compression suffix; for
        // example, 123e4567-e89b-12d3-a456-426614174000 becomes 123e4567e89b12d3a456426614174000
        // followed by the configured suffix.
        String uuidCode = UUID.randomUUID().toString().replaceAll("-", "");
        String name = new StringBuffer(uuidCode).append(commonDownloadDataConfig.getCompressionType()).toString();
        // The bytes are stored before any status check, so a download cancelled in the meantime
        // leaves a stored file that the else branch removes.
        String filePath = commonAppStorageService.saveFileBySharding(name, data);

        logger.info("存储文件名：fileId = {}, filePath = {}", fileId, filePath);
        //正在生成文件
        int status = commonAppDownloadCenterService.queryDownloadStatus(businessId, fileId);
        // Only PRODUCING or ERROR records are closed as FINISH with the stored path and size; any
        // other status deletes the stored file and leaves the record unchanged.
        if (status == FileStatusEnum.PRODUCING.getCode() || status == FileStatusEnum.ERROR.getCode()) {
            commonAppDownloadCenterService.finishDownload(businessId, fileId, filePath, fileSize, FileStatusEnum.FINISH.getCode());
        } else {
            //取消
            commonAppStorageService.deleteFile(filePath);
        }
    }

    private void uploadFile(String businessId, String fileId, String zipPathStr) throws IOException {
        // Reads the zip in chunks of the configured shardingSize and must be closed, which the
        // finally block does.
        ChannelFileReader reader = new ChannelFileReader(zipPathStr, shardingSize);

        try {
            String uuidCode = UUID.randomUUID().toString().replaceAll("-", "");
            String name = new StringBuffer(uuidCode).append(commonDownloadDataConfig.getCompressionType()).toString();

            // The init result supplies the remote file path and upload id that every chunk and the
            // finish call share.
            FilePartInitResult resp = iCommonAppFileManageService.filePartInit(name);
            if (resp == null) {
                logger.info("分片上传文件初始化返回值为空");
                throw new IllegalStateException("分片上传文件初始化返回值为空");
            }
            // Part numbers start at 1; getAndAdd returns the current value and then increments, so
            // three chunks are sent as parts 1, 2 and 3.
            AtomicInteger i = new AtomicInteger(1);
            // Total size is the sum of each chunk array's length; for three chunks of 4, 4 and 2
            // bytes it would be 10.
            long fileSize = 0;
            // A read result of -1 ends the loop; any other value means getArray() holds the next
            // chunk.
            while (reader.read() != -1) {
                logger.info("分片上传第{}次", i.get());
                fileSize += reader.getArray().length;
                // A failing chunk throws out of the loop, so later chunks are not sent and finish
                // is never called.
                uploadFileBySharding(reader.getArray(), resp.getFilePath(), resp.getUploadId(), fileName, String.valueOf(i.getAndAdd(1)));
            }

            // Finish is called only after every chunk is appended, using the size summed above.
            String filePath = filePartFinish(fileSize, resp);
            // A null path from the finish call also fails before the status check, so the record
            // is not finished here.
            if (filePath == null) {
                logger.info("分片上传文件完成接口返回值为空");
                throw new IllegalStateException("分片上传文件完成接口返回值为空");
            }
            logger.info("分片上传文件完成接口返回值 filePath = {}", filePath);
            logger.info("存储文件名：fileId = {}, filePath = {}", fileId, filePath);

            //正在生成文件
            int status = commonAppDownloadCenterService.queryDownloadStatus(businessId, fileId);
            // Same rule as the byte-array variant: PRODUCING or ERROR finishes the record, and any
            // other status deletes the uploaded file.
            if (status == FileStatusEnum.PRODUCING.getCode() || status == FileStatusEnum.ERROR.getCode()) {
                commonAppDownloadCenterService.finishDownload(businessId, fileId, filePath, fileSize, FileStatusEnum.FINISH.getCode());
            } else {
                //取消
                commonAppStorageService.deleteFile(filePath);
            }

            logger.info("完成上传任务 fileId = {}", fileId);
        } catch (Exception e) {
            logger.error("分片上传文件报错 {}: {}", e.getClass().getName(), e.getMessage());
            throw new IOException("分片上传文件报错", e);
        } finally {
            // The reader is closed on every path, including the failures after init or finish
            // returns null.
            reader.close();
        }
    }

    /**
     * 分片上传完成接口调用
     */
    private String filePartFinish(long fileSize, FilePartInitResult resp) {
        //分片上传完成接口参数
        FilePartFinishPara para = new FilePartFinishPara();
        // Same-named properties of the init result, such as the upload identifiers it carries, are
        // copied into the finish parameters.
        BeanUtils.copyProperties(resp, para);
        para.setFileSize(fileSize);
        // The size is the sum of the chunk lengths; returnType is fixed at 0.
        para.setReturnType(0);
        // The returned path is what uploadFile checks for null and then stores on the download
        // record.
        return iCommonAppFileManageService.filePartFinish(para);
    }

    /**
     * 将文件分片上传
     */
    private void uploadFileBySharding(byte[] bytes,
                                      String filePath, String uploadId, String fileName, String partNumber) {
        // Each chunk is wrapped as a multipart file under the given name before being appended.
        MultipartFile mfile = MultipartFileUtils.getMultipartFile(fileName, bytes);
        try {
            // The part number string comes from String.valueOf on an int, so parsing it back
            // always succeeds; append errors are rethrown as IllegalStateException with the cause
            // kept.
            filePartManager.append(filePath, Integer.valueOf(partNumber), uploadId, mfile);
        } catch (Exception e) {
            logger.error("分片更新文件错误{}:{}", e.getClass().getName(), e.getMessage());
            throw new IllegalStateException("分片更新文件错误", e);
        }
    }
}
