/*
 * Thin wrapper over the storage FilePartManager for multipart uploads: init opens an upload for a
 * file name, append sends one numbered part, and finish closes it. Each method catches the storage
 * exception, logs it and signals failure by returning null instead of throwing.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.batch.param.download.FilePartAppendPara;
import cn.lansatec.client.organization.batch.param.download.FilePartFinishPara;
import cn.lansatec.client.organization.batch.param.download.FilePartInitResult;
import cn.lansatec.client.organization.service.ICommonAppFileManageService;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartFinishDTO;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartInitDTO;
import cn.lansatec.intelligent.davinci.storage.bean.part.dto.PartInitResultDTO;
import cn.lansatec.intelligent.davinci.storage.manager.FilePartManager;
import cn.lansatec.service.organization.common.MultipartFileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonAppFileManageServiceImpl implements ICommonAppFileManageService {

    private static final Logger log = LoggerFactory.getLogger(CommonAppFileManageServiceImpl.class);

    @Autowired
    private FilePartManager filePartManager;

    /**
     * Returns null if init throws.
     */
    @Override
    public FilePartInitResult filePartInit(String fileName) {
        FilePartInitResult result = new FilePartInitResult();
        PartInitDTO dto = new PartInitDTO();
        dto.setFileName(fileName);
        // This placeholder is replaced by the init result, whose properties are then copied into
        // the client result by matching names.
        PartInitResultDTO partInitResultDTO = new PartInitResultDTO();
        try {
            partInitResultDTO = filePartManager.init(dto);
        } catch (DavinciServiceException e) {
            log.error("分片上传文件初始化接口错误 request = {}", fileName);
            return null;
        }
        BeanUtils.copyProperties(partInitResultDTO, result);
        return result;
    }

    @Override
    public FilePartInitResult filePartAppend(FilePartAppendPara para) {
        try {
            // The part content arrives as a byte array in the parameter and is wrapped into a
            // MultipartFile under the given file name.
            filePartManager.append(para.getFilePath(), para.getPartNumber(), para.getUploadId(),
                    MultipartFileUtils.getMultipartFile(para.getFileName(), para.getContent()));
        } catch (DavinciServiceException e) {
            log.error("分片上传文件追加接口错误{}:{}", e.getClass().getName(), e.getMessage());
            return null;
        }
        // The result is built from the request's matching properties, not from anything the
        // storage call returned.
        FilePartInitResult result = new FilePartInitResult();
        BeanUtils.copyProperties(para, result);
        return result;
    }

    @Override
    public String filePartFinish(FilePartFinishPara para) {

        // Only path, size, return type and upload id are passed on to finish.
        PartFinishDTO partFinishDTO = new PartFinishDTO();
        partFinishDTO.setFilePath(para.getFilePath());
        partFinishDTO.setFileSize(para.getFileSize());
        partFinishDTO.setReturnType(para.getReturnType());
        partFinishDTO.setUploadId(para.getUploadId());
        // Stays null when finish throws, and that null is the only failure signal callers get.
        String result = null;
        try {
            result = filePartManager.finish(partFinishDTO);
        } catch (DavinciServiceException e) {
            log.error("分片上传文件完成接口错误{}:{}", e.getClass().getName(), e.getMessage());
        }
        return result;
    }
}
