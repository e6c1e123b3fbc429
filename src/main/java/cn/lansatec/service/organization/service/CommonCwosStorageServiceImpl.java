/*
 * Stores files through the storage managers and builds the paths and URLs for them. saveFile sends
 * a whole file in one call. saveFileBySharding splits a byte array into parts of the configured
 * size, opens the upload through the file-manage service, appends each part directly through
 * FilePartManager and closes the upload through the file-manage service again. Failures in
 * whole-file save, init, finish and delete come back as null or false, while a failed part throws.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.batch.param.download.FilePartFinishPara;
import cn.lansatec.client.organization.batch.param.download.FilePartInitResult;
import cn.lansatec.client.organization.service.ICommonAppFileManageService;
import cn.lansatec.client.organization.service.ICommonStorageService;
import cn.lansatec.client.organization.service.store.utils.TimeUtils;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.bean.file.dto.FileRemoveDTO;
import cn.lansatec.intelligent.davinci.storage.manager.FilePartManager;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.MultipartFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class CommonCwosStorageServiceImpl implements ICommonStorageService {
    private static final Logger log = LoggerFactory.getLogger(CommonCwosStorageServiceImpl.class);
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Value("${lansatec.component.file.urlPrefix}")

    private String fileUrlPrefix;

    /**
     * Bytes per part in saveFileBySharding; a value of zero makes the part-count division throw.
     */
    @Value("${lansatec.common-app.download.shardingSize}")
    private Integer shardingSize;

    @Autowired
    private FileStorageManager fileStorageManager;
    @Autowired
    private FilePartManager filePartManager;
    @Autowired
    private ICommonAppFileManageService iCommonAppFileManageService;
    @Autowired
    private UUIDSerial uuidSerial;

    public String getPrefix() {
        return fileUrlPrefix;
    }

    /**
     * Plain concatenation; the paths from generateJpgName and generateFileName already start with
     * a separator character.
     */
    public String getImgUrl(String path) {
        return fileUrlPrefix + path;
    }

    public String saveFile(String name, byte[] bytes) {
        // Any exception from the upload is logged with the request object and turned into a null
        // return.
        MultipartFile mfile = MultipartFileUtils.getMultipartFile(name, bytes);
        try {
            return fileStorageManager.fileUpload(mfile);
        } catch (Exception e) {
            logger.error("上传文件错误 request = {}", mfile);
        }
        return null;
    }

    @Override
    public boolean deleteFile(String path) {
        // The single path is wrapped in a list because the remove call takes a list.
        FileRemoveDTO fileRemoveDTO = new FileRemoveDTO();
        List<String> fileList = new ArrayList<>();
        fileList.add(path);
        fileRemoveDTO.setFileList(fileList);
        try {
            fileStorageManager.remove(fileRemoveDTO);
        } catch (DavinciServiceException e) {
            logger.error("删除文件失败 request = {}", fileRemoveDTO);
            return false;
        }
        return true;
    }

    public String saveImg(byte[] bytes) {
        return saveFile(generateJpgName(), bytes);
    }

    /**
     * Joins separator, "common", the current time formatted by TimeUtils, separator, a fresh UUID
     * and ".jpg", using the platform's separator character.
     */
    public String generateJpgName() {
        return File.separatorChar + "common" + File.separatorChar +
                TimeUtils.getCurrentTime(TimeUtils.FormatterEnums.FORMAT) + File.separatorChar +
                uuidSerial.uuid() + ".jpg";
    }

    public String generateFileName(String ext) {
        return File.separatorChar + "common" + File.separatorChar +
                TimeUtils.getCurrentTime(TimeUtils.FormatterEnums.FORMAT) + File.separatorChar +
                uuidSerial.uuid() + "." + ext;
    }

    /**
     * 分片上传文件
     */
    @Override
    public String saveFileBySharding(String fileName, byte[] bytes) {
        FilePartInitResult resp = iCommonAppFileManageService.filePartInit(fileName);
        if(resp == null){
            logger.info("分片上传文件初始化返回值为空");
            return null;
        }
        int byteSize =  bytes.length;
        // Integer division plus one: with a part size of 4, 10 bytes give 3 parts of 4, 4 and 2
        // bytes. 8 bytes also give 3 parts, the last one empty, and an empty array sends one empty
        // part.
        int count =  (byteSize / shardingSize) + 1;
        // 分片上传
        for (int i = 0; i < count; i++) {

            byte[] tmpByte = null;
            // Only the last part takes the remainder; every other part copies exactly shardingSize
            // bytes starting at offset i times shardingSize.
            if ((i + 1) == count) {
                tmpByte = new byte[byteSize - i * shardingSize];
                System.arraycopy(bytes, i * shardingSize, tmpByte, 0, tmpByte.length);
            } else {
                tmpByte = new byte[shardingSize];
                System.arraycopy(bytes, i * shardingSize, tmpByte, 0, tmpByte.length);
            }
            // A failed part is logged and thrown, so the loop stops and finish is not called.
            uploadFileBySharding(tmpByte, resp.getFilePath(), resp.getUploadId(), fileName, String.valueOf(i));
        }
        // 分片上传文件完成
        String filePath = filePartFinish(bytes, resp);
        if(filePath == null){
            logger.info("分片上传文件完成接口返回值为空");
            return null;
        }
        logger.info("分片上传文件完成接口返回值 filePath = {}", filePath);
        return filePath;
    }

    private String filePartFinish(byte[] bytes, FilePartInitResult resp) {
        FilePartFinishPara para = new FilePartFinishPara();
        // filePath and uploadId are copied from the init result by matching property names.
        BeanUtils.copyProperties(resp, para);
        // The total size sent to finish is the full array length.
        para.setFileSize((long) bytes.length);
        para.setReturnType(0);
        return iCommonAppFileManageService.filePartFinish(para);
    }

    private void uploadFileBySharding(byte[] bytes, String filePath, String uploadId, String fileName, String partNumber) {

        // Part numbers start at 0 and arrive as strings, which are parsed back to Integer for the
        // append call.
        MultipartFile mfile = MultipartFileUtils.getMultipartFile(fileName, bytes);
        // 分片上传
        try {
            // Appends straight through FilePartManager rather than the file-manage service, so
            // errors surface as an exception instead of a null result.
            filePartManager.append(filePath, Integer.valueOf(partNumber), uploadId, mfile);
        } catch (Exception e) {
            logger.error("分片更新文件错误{}:{}", e.getClass().getName(),e.getMessage());
            throw new IllegalStateException(e);
        }
    }
}
