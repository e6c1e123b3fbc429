/*
 * Supports face-library person handling with three independent operations. It uploads a person
 * picture path to the image service and returns the new id, inserts persons together with their
 * organisation and label links in one transaction, and validates an image file's existence,
 * extension and size. No state is kept between calls beyond the injected service and mappers.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.group.param.AgImageUploadParam;
import cn.lansatec.client.aggregate.group.result.AgImageUploadResult;
import cn.lansatec.client.aggregate.group.service.AgImageService;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 人脸库人员管理类
 */
@Component
public class ImgPersonManager {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Extensions are matched case-sensitively against this list, and "jpeg" appears only in lower
     * case; so "a.JPEG" and "a.Png" are rejected while "a.JPG" passes.
     */
    private static final List<String> IMAGE_FILE_FORMAT = Lists.newArrayList("bmp","jpg", "jpeg", "png","BMP","JPG","PNG");
    private static final String FILE_DOT = ".";

    @Autowired
    private AgImageService agImageService;

    @Autowired
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;

    @Autowired
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;

    @Autowired
    private ImgStorePersonMapper imgStorePersonMapper;

    /**
     * Sends the path, not the file bytes, with type "person"; a failed result becomes a
     * ServiceException carrying the remote code and message, and otherwise the id of the upload
     * result is returned.
     */
    public String addAgImage(String comparePicture, LansatecCallContext context) throws ServiceException {
        logger.info("addAgImage start：{}", comparePicture);
        AgImageUploadParam uploadParam = new AgImageUploadParam();
        uploadParam.setType("person");
        uploadParam.setPath(comparePicture);

        LansatecResult<AgImageUploadResult> addAgImageResult = agImageService.uploadImage(uploadParam, context);
        logger.info("addAgImage end：{}", comparePicture);
        if (!addAgImageResult.isSuccess()) {
            throw new ServiceException(addAgImageResult.getCode(), addAgImageResult.getMessage());
        }

        return addAgImageResult.getData().getId();
    }

    /**
     * All three inserts run in one transaction that rolls back on any exception, so a failed label
     * insert also undoes the person and organisation rows; a null or empty list is skipped.
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchInsertWithTx(List<ImgStorePerson> needInsertList, List<ImgStorePersonOrganization> personOrganizationList,
                                  List<ImgStorePersonLabel> personLabelList){
        if(!CollectionUtils.isEmpty(needInsertList)){
            imgStorePersonMapper.insertBatch(needInsertList);
        }
        if(!CollectionUtils.isEmpty(personOrganizationList)){
            imgStorePersonOrganizationMapper.insertBatch(personOrganizationList);
        }
        if(!CollectionUtils.isEmpty(personLabelList)){
            imgStorePersonLabelMapper.insertBatch(personLabelList);
        }
    }

    /**
     * 校验图片文件是否存在，以及格式和大小是否符合要求
     * @param filePath 文件路径
     */
    public void checkImageFile(String filePath) throws ImageStoreException {
        // The checks run in this order: existence, dot, extension, size; each failure throws
        // ImageStoreException with the same code and its own message.
        File imageFile = new File(filePath);
        if(!(imageFile.exists() && imageFile.isFile())){
            throw new ImageStoreException("53014017", "文件不存在");
        }
        // The dot test looks at the whole path, so "dir.v1/photo" passes here, and its extension
        // becomes "v1/photo", which the next check rejects.
        if(!filePath.contains(FILE_DOT)){
            throw new ImageStoreException("53014017", "获取文件格式失败");
        }
        String format = filePath.substring(filePath.lastIndexOf(FILE_DOT)+1);
        if(!IMAGE_FILE_FORMAT.contains(format)){
            throw new ImageStoreException("53014017", "图片格式不支持");
        }
        //单位为字节
        if(imageFile.length() > ImageStoreConstants.MAX_FILE.intValue()){
            throw new ImageStoreException("53014017", "图片大小不能超过3M");
        }
    }
}
