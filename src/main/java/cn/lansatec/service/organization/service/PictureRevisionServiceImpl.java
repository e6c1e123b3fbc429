/*
 * Runs the asynchronous photo-retouching pipeline for one stored person. After a short wait it
 * reads the company's switch settings and downloads the person's comparison picture as Base64. It
 * then passes the picture through up to three engine calls in a fixed order (retouch, background
 * change, crop), each taking the previous call's output. The final image is uploaded, registered
 * with the aggregate image service and sent for feature extraction, and its path and image id are
 * written back to the person row. The three engine wrappers share one pattern: build the engine
 * request, call the pineapple client, and turn a missing result, a non-zero result code or an
 * empty image into a ServiceException.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.param.AgImageUploadParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.aggregate.group.result.AgImageUploadResult;
import cn.lansatec.client.aggregate.group.service.AgImageService;
import cn.lansatec.client.organization.common.enums.CustEditEnum;
import cn.lansatec.client.organization.param.PicChangeBackgroundParam;
import cn.lansatec.client.organization.param.PicCropParam;
import cn.lansatec.client.organization.param.PicRevisionParam;
import cn.lansatec.client.organization.result.PictureRevisionResult;
import cn.lansatec.client.organization.service.PictureRevisionService;
import cn.lansatec.client.organization.service.store.param.ChangeBackgroundParam;
import cn.lansatec.client.organization.service.store.param.CropParam;
import cn.lansatec.client.organization.service.store.param.RevisionParam;
import cn.lansatec.client.organization.service.store.service.CpImageStorePersonService;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.PersonPropertiesSwitch;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.PersonPropertiesSwitchMapper;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ImageUtil;
import cn.lansatec.service.organization.service.feign.PineappleEngineClient;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * 人员图片修图
 */
@Service
public class PictureRevisionServiceImpl extends AbstractImagStoreService implements PictureRevisionService {

    @Resource
    private PineappleEngineClient pineappleClient;
    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;
    @Resource
    private FileStorageManager fileStorageManager;
    @Resource
    private PersonPropertiesSwitchMapper personPropertiesSwitchMapper;
    @Resource
    private CpImageStorePersonService cpImageStorePersonService;
    @Resource
    private CpImageStoreToolService cpImageStoreToolService;
    @Resource
    private AgImageService agImageService;
    @Value("${imageQualityScore}")
    private Double imgQualityScore;

    /**
     * Runs on the pictureRevisionExecutor pool, so the caller returns at once. Because the return
     * type is void, an exception thrown here never reaches the caller and goes to Spring's async
     * uncaught-exception handling instead.
     */
    @Async(value = "pictureRevisionExecutor")
    @Override
    public void personPicRevision(String personId, LansatecCallContext lansatecContext) throws ServiceException {
        logger.info("防止人员未入数据库即开始修图，休眠30秒");
        try {
            // Pauses 500 ms before reading the person row, giving the insert that triggered this
            // call time to be stored. An interrupt during the pause ends the job with a
            // ServiceException.
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException e) {
            logger.error("休眠失败，失败原因：{}",e.getMessage());
            throw new ServiceException(e.getMessage());
        }
        PersonPropertiesSwitch personPropertiesSwitch = personPropertiesSwitchMapper.selectByBusinessId(lansatecContext.getCompany().getCompanyId());
        // Proceeds only when the company has a switch row, its switch flag is on and its status is
        // 0. Any other case falls to the else branch and fails.
        if (!ObjectUtils.isEmpty(personPropertiesSwitch) && personPropertiesSwitch.getSwitchParam() && personPropertiesSwitch.getStatus() == (short) 0){
            ImgStorePerson person = imgStorePersonMapper.selectByPrimaryKey(personId);
            if (ObjectUtils.isEmpty(person)){
                logger.error("id为{}的人员不存在",personId);
                throw new ServiceException("人员不存在");
            }
            if (ObjectUtils.isEmpty(person.getComparePicture())){
                logger.error("id为{}的人员不存在比对照片",personId);
                throw new ServiceException("人员不存在比对照片");
            }
            String img;
            try {
                byte[] bytes = fileStorageManager.fileDownload(person.getComparePicture());
                img = ImageUtil.encodeByte2Base64(bytes);
                if (ObjectUtils.isEmpty(img)){
                    logger.error("图片下载失败");
                    throw new ServiceException("图片下载失败");
                }
            }catch (Exception e) {
                logger.error("下载图片异常：{}",e.getMessage());
                throw new ServiceException("80014016", getMessage("80014016"));
            }
            // Builds customType as the sum of the edit codes whose flags are on. For example,
            // shape and defects on with skin colour off gives the FT_MORPH code plus the
            // FT_BLEMISH code, and all three off leaves 0.
            int customType = personPropertiesSwitch.getShapeParam() ? CustEditEnum.FT_MORPH.getCode() : 0;
            customType = personPropertiesSwitch.getSkinColorParam() ? customType + CustEditEnum.FT_SKINALL.getCode() : customType;
            customType = personPropertiesSwitch.getDefectsParam() ? customType + CustEditEnum.FT_BLEMISH.getCode() : customType;
            // A zero sum means no retouch edits are enabled, so the engine retouch call is skipped
            // and the downloaded image flows on unchanged.
            if (customType != 0){
                RevisionParam revisionParam = RevisionParam.builder().customType(customType).img(img).build();
                img = pictureRevision(revisionParam);
            }
            // Background change works on the retouched image, and cropping comes last so the
            // chosen card size applies to the final picture. Reordering these steps would change
            // which image each step receives.
            if (personPropertiesSwitch.getBackgroundParam()) {
                ChangeBackgroundParam changeBackgroundParam = ChangeBackgroundParam.builder()
                        .imgType(String.valueOf(personPropertiesSwitch.getBackgroundObject()))
                        .img(img).build();
                img = changeBackground(changeBackgroundParam);
            }
            if (!ObjectUtils.isEmpty(personPropertiesSwitch.getSizeParam())) {
                CropParam cropParam = CropParam.builder().cardType(personPropertiesSwitch.getSizeParam()).img(img).build();
                img = cropImg(cropParam);
            }
            // The final Base64 image is stored as a file, and its path is registered with the
            // aggregate image service as a person image. A failed registration aborts before the
            // person row is touched.
            String imgPath = cpImageStorePersonService.uploadBase64File(img);
            AgImageUploadParam uploadParam = new AgImageUploadParam();
            uploadParam.setType("person");
            uploadParam.setPath(imgPath);
            LansatecResult<AgImageUploadResult> imageAddResult = agImageService.uploadImage(uploadParam,lansatecContext);
            if (!imageAddResult.isSuccess()){
                throw new ServiceException(imageAddResult.getCode(),imageAddResult.getMessage());
            }
            // The selective update writes only the fields set here: the new image id, the
            // unchanged comparison picture path, the new display picture path and the update time.
            // All other columns keep their values.
            ImgStorePerson personUpdate = new ImgStorePerson();
            personUpdate.setId(personId);
            personUpdate.setImageId(imageAddResult.getData().getId());
            personUpdate.setComparePicture(person.getComparePicture());
            personUpdate.setShowPicture(imgPath);

            AgFeatureExtractParam featureExtractParam = new AgFeatureExtractParam();
            featureExtractParam.setImageBase64(img);
            LansatecResult<AgFeatureExtractResult> result = cpImageStoreToolService.extractFeature(featureExtractParam);
            logger.info("scoreResult：{}",JSONObject.toJSONString(result));

            // The update time is stored as epoch milliseconds.
            Long time = System.currentTimeMillis();
            personUpdate.setLastUpdateTime(time);
            imgStorePersonMapper.updateByPrimaryKeySelective(personUpdate);
        }else {
            logger.error("租户id为{}的用户修图功能未开启",lansatecContext.getCompany().getCompanyId());
            throw new ServiceException("修图功能未开启");
        }
    }

    /**
     * Sends the Base64 image as imgA and the summed edit code in the engine's angle field, then
     * returns the engine's output image. A null response gives a plain ServiceException. Otherwise
     * a non-zero result code or an empty output image raises one carrying the engine's code as
     * text and its info, so a result of 0 with no image yields code "0".
     */
    @Override
    public String pictureRevision(RevisionParam param) throws ServiceException {
        logger.info("开始修图，开始时间：{}",new Date());
        long beginTime = System.currentTimeMillis();
        PicRevisionParam picRevisionParam = PicRevisionParam.builder().imgA(param.getImg())
                .angle(param.getCustomType()).build();
        PictureRevisionResult pictureRevisionResult = pineappleClient.pictureRevision(picRevisionParam);
        if(ObjectUtils.isEmpty(pictureRevisionResult) || pictureRevisionResult.getResult() != 0 || ObjectUtils.isEmpty(pictureRevisionResult.getImgDest())){
            if (ObjectUtils.isEmpty(pictureRevisionResult)){
                logger.error("修图失败，失败原因：引擎未返回结果");
                throw new ServiceException("修图失败");
            }
            logger.error("修图失败，失败原因：{}",pictureRevisionResult.getInfo());
            throw new ServiceException(pictureRevisionResult.getResult().toString(),pictureRevisionResult.getInfo());
        }
        // Elapsed time is logged in milliseconds, measured from just before the request was built
        // to after the checks passed.
        logger.info("修图成功，耗时{}",System.currentTimeMillis()-beginTime);
        return pictureRevisionResult.getImgDest();
    }

    /**
     * Sends the image with the background type string, which the pipeline takes from the switch's
     * background object, and returns the engine's image. It fails in the same three cases as
     * pictureRevision.
     */
    @Override
    public String changeBackground(ChangeBackgroundParam param) throws ServiceException {
        logger.info("开始换背景，开始时间：{}",new Date());
        long beginTime = System.currentTimeMillis();
        PicChangeBackgroundParam engineParam = PicChangeBackgroundParam.builder().imgA(param.getImg()).backgroundType(param.getImgType()).build();
        PictureRevisionResult pictureRevisionResult = pineappleClient.pictureChangeBackground(engineParam);
        if(ObjectUtils.isEmpty(pictureRevisionResult) || pictureRevisionResult.getResult() != 0 || ObjectUtils.isEmpty(pictureRevisionResult.getImgDest())){
            if (ObjectUtils.isEmpty(pictureRevisionResult)){
                logger.error("换背景失败，失败原因：引擎未返回结果");
                throw new ServiceException("换背景失败");
            }
            logger.error("换背景失败，失败原因：{}",pictureRevisionResult.getInfo());
            throw new ServiceException(pictureRevisionResult.getResult().toString(),pictureRevisionResult.getInfo());
        }
        logger.info("换背景成功，耗时{}",System.currentTimeMillis()-beginTime);
        return pictureRevisionResult.getImgDest();
    }

    /**
     * Sends the image with the card type as the engine's crop type and returns the cropped Base64
     * image. Error handling matches the other two engine wrappers.
     */
    @Override
    public String cropImg(CropParam param) throws ServiceException {
        logger.info("开始裁剪，开始时间：{}",new Date());
        long beginTime = System.currentTimeMillis();
        PicCropParam picRevisionParam = PicCropParam.builder().imgA(param.getImg()).cropType(param.getCardType()).build();
        PictureRevisionResult pictureRevisionResult = pineappleClient.pictureCrop(picRevisionParam);
        if(ObjectUtils.isEmpty(pictureRevisionResult) || pictureRevisionResult.getResult() != 0 || ObjectUtils.isEmpty(pictureRevisionResult.getImgDest())){
            if (ObjectUtils.isEmpty(pictureRevisionResult)){
                logger.error("裁剪失败，失败原因：引擎未返回结果");
                throw new ServiceException("裁剪失败");
            }
            logger.error("裁剪失败，失败原因：{}",pictureRevisionResult.getInfo());
            throw new ServiceException(pictureRevisionResult.getResult().toString(),pictureRevisionResult.getInfo());
        }
        logger.info("裁剪成功，耗时{}",System.currentTimeMillis()-beginTime);
        return pictureRevisionResult.getImgDest();
    }
}
