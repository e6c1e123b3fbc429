/*
 * Turns a map of organization records (OrganizationResult) into Excel workbooks, zips them and
 * removes the working files. process creates a working folder named after the current millisecond
 * under the configured download directory. createExcelFromDataMap then splits every map entry's
 * list into chunks of at most getExcelMaxRows rows and writes one workbook per chunk under
 * <folder>/<key>/<yyyy-MM-dd>. zipFile packs the folder into <downDir>/<timestamp>.zip. The
 * download-centre status of fileId is queried before each chunk, and any value above 1 skips that
 * chunk.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.service.ICommonAppDownloadCenterService;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.CommonDownloadDataConfig;
import cn.lansatec.service.organization.common.FolderUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.lingala.zip4j.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 机构批量导出操作
 */
public class CommonAppExportFileByOrgHandler {

    private static final Logger log = LoggerFactory.getLogger(CommonAppExportFileByOrgHandler.class);
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Gives the working folder and the archive the same base name, precise to the millisecond,
     * e.g. a name ending in 101530123 for a run at 10:15:30.123.
     */
    private static final DateTimeFormatter DIR_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");


    // 文件夹名称
    private String type;
    // 下载中心文件id
    private String fileId;

    // 导出的数据列表
    private Map<String, List<OrganizationResult>> dataMap;

    private CommonDownloadDataConfig commonDownloadDataConfig;

    private ICommonAppDownloadCenterService iCommonAppDownloadCenterService;

    private PersonProListResult personProListResult;

    // 文件存储类
    private FileStorageManager fileStorageManager;

    // 当前的businessId
    private String businessId;

    /**
     * Stores the arguments only; the fileName argument is kept as type, and process derives the
     * real folder and archive names from the clock.
     */
    public CommonAppExportFileByOrgHandler(String businessId, String fileName, String fileId, Map<String, List<OrganizationResult>> dataMap, CommonDownloadDataConfig commonDownloadDataConfig, FileStorageManager fileStorageManager, ICommonAppDownloadCenterService iCommonAppDownloadCenterService, PersonProListResult personProListResult) {
        this.type = fileName;
        this.fileId = fileId;
        this.dataMap = dataMap;
        this.commonDownloadDataConfig = commonDownloadDataConfig;
        this.fileStorageManager = fileStorageManager;
        this.iCommonAppDownloadCenterService = iCommonAppDownloadCenterService;
        this.businessId = businessId;
        this.personProListResult = personProListResult;
    }

    /**
     * The returned path is the working folder's path with getCompressionType appended as text,
     * i.e. <downDir>/<timestamp> plus the configured suffix.
     */
    public Path process() throws IOException {
        //根据时间命名导出文件夹  'yyyyMMddHHmmssSSS'
        String fileName = LocalDateTime.now().format(DIR_DATE_FORMAT);
        // 临时存储目录
        Path zipDir = Paths.get(commonDownloadDataConfig.getDownDir() + File.separator +  fileName);
        // Creates any missing parent directories; if this throws, process exits before the try, so
        // no cleanup runs and none is needed.
        Files.createDirectories(zipDir);
        // If workbook creation throws, the exception leaves process here, and the zip step is
        // skipped while the folder is still deleted.
        try {
            createExcelFromDataMap(zipDir);
            //压缩文件
            zipFile(fileName);
        } finally {
            //删除该文件夹
            FolderUtil.deleteFolder(zipDir.toString());
        }
        return Paths.get(zipDir + commonDownloadDataConfig.getCompressionType());
    }


    /**
     * 生成Excel
     * @param zipDir 临时存储目录
     */
    private void createExcelFromDataMap(Path zipDir){
        // Every key of dataMap gets its own subfolder, keeping each key's workbooks apart from the
        // others.
        dataMap.forEach((key, list) ->{
            // 根据数据长度和单个Excel的最大长度计算需要分几个表
            int subCount = list.size() % commonDownloadDataConfig.getExcelMaxRows() == 0 ? list.size() / commonDownloadDataConfig.getExcelMaxRows() : list.size() / commonDownloadDataConfig.getExcelMaxRows() + 1;
            // subCount rounds size / excelMaxRows up: 1200 records at 500 per sheet gives 1200 %
            // 500 = 200, so 2 + 1 = 3 chunks, while exactly 1000 records gives 2. An empty list
            // yields 0 chunks, with no workbook and no status query. A zero getExcelMaxRows makes
            // the modulo throw ArithmeticException, so the setting must be positive.
            IntStream.range(0, subCount).forEach(i -> {
                // 每个表的内容要根据自身的位置进行获取
                // 首先获取当前下载状态，判断是否被取消了

                int anInt = iCommonAppDownloadCenterService.queryDownloadStatus(businessId, fileId);
                // return leaves only the current lambda call; later indices query again and are
                // skipped as well while the status stays above 1.
                if (anInt > 1){
                    logger.info("下载中心已取消下载文件，fileId = {}", fileId);
                    return;
                }
                try {
                    // With 1200 records and max 500, chunk i = 2 takes subList(1000, min(1500,
                    // 1200)) = [1000, 1200), and its starting record number is 1000 + 1 = 1001.
                    int endIndex = Math.min((i+1)*commonDownloadDataConfig.getExcelMaxRows(), list.size());
                    // The date part is computed per chunk, so one key's chunks can fall into two
                    // date folders if the run passes midnight.
                    String dirPath = zipDir.toString() + File.separator + key + File.separator + LocalDate.now().format(DATE_FORMAT);
                    // 生成Excel
                    CommonRecordExcelByOrgCreater.getCreater(list.subList(i * commonDownloadDataConfig.getExcelMaxRows(), endIndex), dirPath, i*commonDownloadDataConfig.getExcelMaxRows() + 1,personProListResult ).createFile();
                } catch (Exception e) {
                    logger.error("创建Excel文件失败：{}", e);
                    // The exception propagates through both forEach loops, ending the export
                    // before any further chunk or key is processed.
                    throw new RuntimeException("记录生成Excel文件异常");
                }
            });
        });
    }

    /**
     * 压缩文件
     */
    public void zipFile(String fileName) {
        // The archive is written to <downDir>/<fileName>.zip from the working folder. Errors are
        // logged and rethrown, and process still deletes the folder.
        String downloadPath = commonDownloadDataConfig.getDownDir();
        try {
            // Must name the folder process filled, so fileName has to be that same timestamp; the
            // call belongs after the workbooks are written and before the folder is removed.
            String filePath = downloadPath + File.separator + fileName;
            String zipPath = filePath + ".zip";
            ZipFile zipFile = new ZipFile(zipPath);
            //添加文件夹
            zipFile.addFolder(new File(filePath));
        } catch (Exception e) {
            logger.error("压缩人员导出文件,执行报错 {}: {}", e.getClass().getName(), e.getMessage());
            throw new RuntimeException("压缩人员导出文件失败", e);
        }
    }

}
