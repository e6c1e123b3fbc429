/*
 * Turns a map of label records (PageLabelResult) into Excel workbooks, zips them and removes the
 * working files. process makes a folder named after the current time under the configured download
 * directory. createExcelFromDataMap then cuts each map entry's list into chunks of at most
 * getExcelMaxRows records and writes one workbook per chunk into <folder>/<key>/<yyyy-MM-dd>.
 * zipFile packs the folder into <downDir>/<timestamp>.zip. Before each chunk the download centre
 * is asked for the status of fileId, and a status above 1 skips that chunk.
 */
package cn.lansatec.service.organization.export;

import cn.lansatec.client.organization.result.PageLabelResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.service.ICommonAppDownloadCenterService;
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
 * 标签批量导出操作
 */
public class CommonAppExportFileByLabelHandler {

    private static final Logger log = LoggerFactory.getLogger(CommonAppExportFileByLabelHandler.class);
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Timestamp to the millisecond, used both as the working folder name and as the archive's base
     * name; a run at 10:15:30.123 gives a name ending in 101530123.
     */
    private static final DateTimeFormatter DIR_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");


    // 文件夹名称
    private String type;
    // 下载中心文件id
    private String fileId;

    // 导出的数据列表
    private Map<String, List<PageLabelResult>> dataMap;

    private CommonDownloadDataConfig commonDownloadDataConfig;

    private ICommonAppDownloadCenterService iCommonAppDownloadCenterService;

    private PersonProListResult personProListResult;

    // 文件存储类
    private FileStorageManager fileStorageManager;

    // 当前的businessId
    private String businessId;

    /**
     * Only stores its arguments; the fileName argument ends up in type, while the working folder
     * and archive names come from the clock inside process.
     */
    public CommonAppExportFileByLabelHandler(String businessId, String fileName, String fileId, Map<String, List<PageLabelResult>> dataMap, CommonDownloadDataConfig commonDownloadDataConfig, FileStorageManager fileStorageManager, ICommonAppDownloadCenterService iCommonAppDownloadCenterService,PersonProListResult personProListResult) {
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
     * Returns the working folder's path with getCompressionType appended as plain text, i.e.
     * <downDir>/<timestamp> followed by the configured suffix.
     */
    public Path process() throws IOException {
        String fileName = LocalDateTime.now().format(DIR_DATE_FORMAT);
        // 临时存储目录
        Path zipDir = Paths.get(commonDownloadDataConfig.getDownDir() + File.separator +  fileName);
        // Also creates the download directory if it is missing; an IOException here leaves process
        // before the try, so there is nothing to delete yet.
        Files.createDirectories(zipDir);
        // An exception from workbook creation leaves process here, so zipping does not run while
        // the folder is still deleted.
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
        // Each map key becomes its own subfolder of the working folder, so lists under different
        // keys never share a directory.
        dataMap.forEach((key, list) ->{
            // 根据数据长度和单个Excel的最大长度计算需要分几个表
            int subCount = list.size() % commonDownloadDataConfig.getExcelMaxRows() == 0 ? list.size() / commonDownloadDataConfig.getExcelMaxRows() : list.size() / commonDownloadDataConfig.getExcelMaxRows() + 1;
            // subCount is the ceiling of size / excelMaxRows: with 2500 records and 1000 rows per
            // sheet, 2500 % 1000 = 500, so subCount = 2 + 1 = 3. An empty list gives 0, so no
            // workbook is written and no status query is made. getExcelMaxRows must be positive,
            // since zero makes the modulo throw ArithmeticException.
            IntStream.range(0, subCount).forEach(i -> {
                // 每个表的内容要根据自身的位置进行获取
                // 首先获取当前下载状态，判断是否被取消了

                int anInt = iCommonAppDownloadCenterService.queryDownloadStatus(businessId, fileId);
                // return only ends this lambda call: the next index queries the status again, so
                // each remaining chunk is checked and skipped the same way while the status stays
                // above 1.
                if (anInt > 1){
                    logger.info("下载中心已取消下载文件，fileId = {}", fileId);
                    return;
                }
                try {
                    // Chunk i covers [i*max, min((i+1)*max, size)); with 2500 records and max
                    // 1000, i = 2 gives [2000, 2500). The third argument is the 1-based position
                    // of the chunk's first record, 2001 in that case.
                    int endIndex = Math.min((i+1)*commonDownloadDataConfig.getExcelMaxRows(), list.size());
                    // The date folder is read when each chunk is written, so chunks of one key
                    // written across midnight land in two date folders.
                    String dirPath = zipDir.toString() + File.separator + key + File.separator + LocalDate.now().format(DATE_FORMAT);
                        // 生成Excel
                    CommonRecordExcelByLabelCreater.getCreater(list.subList(i * commonDownloadDataConfig.getExcelMaxRows(), endIndex), dirPath, i*commonDownloadDataConfig.getExcelMaxRows() + 1,personProListResult ).createFile();
                } catch (Exception e) {
                    logger.error("创建Excel文件失败：{}", e);
                    // Throwing escapes both forEach loops, so no later chunk and no later key is
                    // written.
                    throw new RuntimeException("记录生成Excel文件异常");
                }
            });
        });
    }

    /**
     * 压缩文件
     */
    public void zipFile(String fileName) {
        // The archive is <downDir>/<fileName>.zip with the working folder added. Failures are
        // logged and rethrown, and process still deletes the folder.
        String downloadPath = commonDownloadDataConfig.getDownDir();
        try {
            // The folder path is rebuilt from downDir and fileName, so fileName must be the same
            // timestamp process used; this method needs the workbooks to exist already and the
            // folder not yet deleted.
            String filePath = downloadPath + File.separator + fileName;
            String zipPath = filePath + ".zip";
            ZipFile zipFile = new ZipFile(zipPath);
            //添加文件夹
            zipFile.addFolder(new File(filePath));
        } catch (Exception e) {
            logger.error("压缩人员导出文件,执行报错 {}: {}", e.getClass().getName(), e.getMessage());
            throw new RuntimeException("压缩人员导出文件异常", e);
        }
    }

}
