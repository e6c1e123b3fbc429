/*
 * Handles person registration that may need review. add checks the request source, matches the ID
 * card face against the capture photo, and checks the OCR name. It then loads the business's
 * registry setting and either registers the person at once through imgStorePersonService or stores
 * a pending (INIT) audit row with zone links. edit re-validates and rewrites a non-approved row
 * and sets it back to INIT. Approving merges the row into the request, creates the person in a
 * transaction reached through the AOP proxy, and after that notifies the sync manager for each
 * returned image id. Refusal, paging, detail and captcha-guarded status lookup read or update the
 * same audit table.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.account.verify.service.AcCaptchaService;
import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.CertPropertyEnum;
import cn.lansatec.client.organization.common.enums.CpPersonAuditEnum;
import cn.lansatec.client.organization.common.enums.CpPersonAuditUniqueEnum;
import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.client.organization.param.ExtractFeatureParam;
import cn.lansatec.client.organization.param.ImgCompareParam;
import cn.lansatec.client.organization.param.OcrCardParam;
import cn.lansatec.client.organization.param.QueryZoneUnitParam;
import cn.lansatec.client.organization.personaudit.param.AddPersonAuditParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditCheckParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditParam;
import cn.lansatec.client.organization.personaudit.param.PersonAuditQueryParam;
import cn.lansatec.client.organization.personaudit.result.PersonAuditGetResult;
import cn.lansatec.client.organization.personaudit.result.PersonAuditResult;
import cn.lansatec.client.organization.personaudit.result.UserProperties;
import cn.lansatec.client.organization.personaudit.service.IPersonAuditServcie;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonService;
import cn.lansatec.client.organization.result.ExtractFeatureResult;
import cn.lansatec.client.organization.result.FaceDetectResult;
import cn.lansatec.client.organization.result.ImgCompareResult;
import cn.lansatec.client.organization.result.OcrCardResult;
import cn.lansatec.client.organization.result.QueryZoneByUnitResultDTO;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.client.organization.service.PersonZoneRefService;
import cn.lansatec.client.organization.service.store.param.CpFaceDetectParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.DeviceResult;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.client.organization.service.store.service.PersonRegistryService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.ImageInfoDto;
import cn.lansatec.data.organization.dto.ImgStoreAuditUserQueryDto;
import cn.lansatec.data.organization.dto.ImgStorePersonAuditQueryDto;
import cn.lansatec.data.organization.dto.ImgStorePersonUniqueDto;
import cn.lansatec.data.organization.entity.ImgStorePersonAudit;
import cn.lansatec.data.organization.entity.ImgStorePersonAuditApply;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.mapper.ImgStorePersonAuditMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.service.organization.common.Base64Utils;
import cn.lansatec.service.organization.common.OpenCvUtils;
import cn.lansatec.service.organization.common.ToolUtil;
import cn.lansatec.service.organization.service.feign.PineappleEngineClient;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.lang.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springside.modules.utils.Collections3;

@Service
public class PersonAuditServiceImpl implements IPersonAuditServcie {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MessageSource messageSource;

    /**
     * Minimum quality score that checkPicQuality accepts from feature extraction; a lower score
     * rejects the image. The placeholder has no default, so the property must be set for the bean
     * to be created.
     */
    @Value("${imageQualityScore}")
    private Double imgQualityScore;

    /**
     * Minimum similarity used by checkCard, 0.65 unless configured; the test is strictly
     * less-than, so a score of "0.65" passes and "0.6499" fails.
     */
    @Value("${ocr.card.face.score:0.65}")
    private Double faceCompareScore;

    /**
     * Reads and writes the audit rows whose auditStatus moves from INIT to AGREE or REFUSE, and
     * back to INIT on edit.
     */
    @Autowired
    private ImgStorePersonAuditMapper imgStorePersonAuditMapper;

    /**
     * Supplies the business's property definitions so page and checkById can attach each stored
     * property code's type.
     */
    @Resource
    private ImgStorePersonPropertiesMapper imgStorePersonPropertiesMapper;

    @Autowired
    private PersonFileService personFileService;

    @Autowired
    private ImgStorePersonService imgStorePersonService;

    /**
     * Does the person-level uniqueness check and the transactional person inserts used by single
     * and batch approval.
     */
    @Autowired
    private ImgPersonHandler imgPersonHandler;

    @Autowired
    private PersonRegistryService personRegistryService;

    @Autowired
    private AcCaptchaService captchaService;

    @Autowired
    private CpImageStoreToolService cpImageStoreToolService;

    /**
     * Receives one sync task per image id once an approval has created the person records.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    @Autowired
    private OpenCvUtils openCvUtils;

    @Autowired
    private UUIDSerial uuidSerial;

    /**
     * Remote engine used for feature extraction, feature comparison and ID card OCR in checkCard
     * and checkNameByOcrCard.
     */
    @Resource
    private PineappleEngineClient pineappleClient;

    @Autowired
    private PersonZoneRefService personZoneRefService;

    /**
     * Resolves the zones that belong to an organization unit, used by add to build person-zone
     * links.
     */
    @Autowired
    private ZoneFeignClient zoneFeignClient;

    /**
     * The steps run in a fixed order. Identity checks and settings lookup come first and apply
     * even when no review is needed. checkPicture then uploads base64 images and rewrites the
     * param, and processParam fills default organizations and labels. Both finish before the param
     * is handed to the direct add or copied into the audit row. Property and uniqueness checks run
     * only on the review path.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<String> add(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException {
        logger.debug("添加注册记录,请求参数:[{}]", JSON.toJSONString(param));
        // 校验请求来源
        checkSource(param);
        // The resolved business id is written back so the uniqueness queries and the delegated add
        // see the same value as the audit row.
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        param.setBusinessId(businessId);
        // Account sync is on only when createSysAccount is exactly 1; null or any other value
        // turns it off, and only when it is on must sysAccountId be non-blank.
        boolean syncAccount = param.getCreateSysAccount() != null && param.getCreateSysAccount() == 1;
        if (syncAccount && StringUtils.isBlank(param.getSysAccountId())) {
            // 未传入账号ID
            String errorMessage = messageSource.getMessage("53014027", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014027", errorMessage);
        }
        // Generated before any work so the same id keys the zone links, the audit row and the
        // success result.
        String auditId = ToolUtil.generateUUID();
        // The CERT source reads the certificate registry setting; every other source reads the
        // self-registry setting.
        Integer settingType = RegistryTypeEnum.SELF_REGISTRY.getValue();
        if (CpPersonSourceEnum.CERT.getCode().shortValue() == param.getSource().shortValue()) {
            settingType = RegistryTypeEnum.CERT_REGISTRY.getValue();
        }
        // ServiceExceptions thrown inside pass through unchanged; any other exception, such as a
        // parse or remote failure, is logged and replaced by the generic 53060535 error.
        try {
            String frontIdentityImage = param.getFrontIdentityImage();
            String comparePicture = param.getComparePicture();
            // 依据正面照和抓拍图进行比对
            checkCard(frontIdentityImage, comparePicture);
            // 校验身份证姓名与入参姓名是否一致
            checkNameByOcrCard(frontIdentityImage, param.getName());
            // 获取人员注册设置
            QueryPersonRegistryParam settingParam = new QueryPersonRegistryParam();
            settingParam.setBusinessId(businessId);
            settingParam.setType(settingType);
            LansatecResult<PersonRegistryResult> settingResult = personRegistryService.detail(settingParam, context);
            // A null result and a result without data are treated the same and end in 53060541.
            PersonRegistryResult registrySetting = settingResult != null ? settingResult.getData() : null;
            if (registrySetting == null) {
                throw new ServiceException("53060541",
                        messageSource.getMessage("53060541", null, LocaleContextHolder.getLocale()));
            }
            // 对于人员的注册,根据配置判断是否需要审核
            boolean needAudit = checkAudit(param.getSource(), param.getDeviceCode(), registrySetting);
            // 校验人员的照片
            checkPicture(param);
            // 处理默认入参
            processParam(registrySetting, param);
            // 若无需审核,则进行正常的人员注册操作
            if (!needAudit) {
                // On this path no audit row or zone link is written; the caller gets whatever the
                // person service returns instead of the audit id.
                return imgStorePersonService.add(param, context);
            }
            // 校验属性项
            Pair<List<String>, List<String>> codeNamePair = this.checkProperties(registrySetting.getPropertyList(), param);
            // 校验唯一属性(员工编号和账号重复),范围为待审核中的信息
            this.checkUniqueProperty(param, context);
            // 保存信息到人员审核表
            ImgStorePersonAudit personAudit = BeanCopyUtils.copyProperties(param, ImgStorePersonAudit.class);
            // 设置设备名称
            personAudit.setDeviceName(getDeviceName(param.getDeviceCode(), registrySetting.getDeviceList()));
            personAudit.setBusinessId(businessId);
            personAudit.setId(auditId);
            // One timestamp serves as both create and last-update time, so a new row shows equal
            // values.
            long time = System.currentTimeMillis();
            personAudit.setCreateTime(time);
            personAudit.setLastUpdateTime(time);
            // Lists are stored as comma-joined strings; a null or empty list is stored as null.
            personAudit.setOrganizationIds(listToString(param.getOrganizationIds()));
            personAudit.setOrganizationNames(listToString(param.getOrganizationNames()));
            personAudit.setLabelIds(listToString(param.getLabelIds()));
            personAudit.setLabelNames(listToString(param.getLabelNames()));
            personAudit.setAuditStatus(CpPersonAuditEnum.INIT.getCode());
            personAudit.setUserProperties(JSONObject.toJSONString(codeNamePair.getKey()));
            personAudit.setUserPropertiesName(JSONObject.toJSONString(codeNamePair.getValue()));
            //设置证件有效期
            DateTime now = DateTime.now();
            personAudit.setExpiryBeginDate(now.getTime());
            // Freezing now makes offset return a new DateTime instead of shifting now itself; the
            // validity then runs from the current instant T to T plus one year.
            now.setMutable(false);
            DateTime end = now.offset(DateField.YEAR, 1);
            personAudit.setExpiryEndDate(end.getTime());
            // 添加人员与分区关联关系
            List<String> zoneIdList = new ArrayList<>();
            // Null organization ids count as none. Each unit's zones are fetched remotely and
            // appended; a null or empty answer adds nothing, and duplicate zone ids across units
            // are kept.
            for (String organizationId : Optional.ofNullable(param.getOrganizationIds()).orElse(Collections.emptyList())) {
                List<String> zoneIdResultList = getZoneIdByUnitId(organizationId);
                if (!CollectionUtils.isEmpty(zoneIdResultList)) {
                    zoneIdList.addAll(zoneIdResultList);
                }
            }
            // Zone links are keyed by the audit id and are written before the audit row is
            // inserted.
            personZoneRefService.add(personAudit.getId(), zoneIdList, personAudit.getCreateUserId());
            imgStorePersonAuditMapper.insert(personAudit);
        } catch (ServiceException e) {
            logger.error("人员注册新增失败，原因：{}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("人员注册新增失败，原因：{}", e.getMessage());
            throw new ServiceException("53060535", messageSource.getMessage("53060535", null, LocaleContextHolder.getLocale()));
        }
        // The id returned is the audit id, not a person id; a person id is created only at
        // approval.
        return LansatecResult.success(auditId);
    }


    /**
     * Returns null when the remote call or its data is missing; add treats null like an empty
     * list.
     */
    private List<String> getZoneIdByUnitId(String unitId) {
        QueryZoneUnitParam queryZoneUnitParam = new QueryZoneUnitParam();
        queryZoneUnitParam.setUnitId(unitId);
        LansatecResult<QueryZoneByUnitResultDTO> zoneIdResult = zoneFeignClient.findZoneIdByUnitId(queryZoneUnitParam);
        if (zoneIdResult == null) {
            return null;
        }
        QueryZoneByUnitResultDTO data = zoneIdResult.getData();
        if (data == null) {
            return null;
        }
        return data.getZoneIdList();
    }


    /**
     * A blank front image skips the check. Otherwise the card must show exactly one face, which is
     * cropped and turned into a feature. The capture picture's feature is taken from the whole
     * image. The engine then compares the two features, and the score string must parse and reach
     * faceCompareScore.
     */
    private void checkCard(String frontIdentityImage, String comparePicture) throws ServiceException {
        if (StringUtils.isBlank(frontIdentityImage)) {
            return;
        }
        // 获取标准人脸框
        FaceDetectResult.FaceData faceData = detectFace(frontIdentityImage);
        // detectFace already throws for zero or several faces, so this guards against a null face
        // entry.
        if (faceData == null) {
            // 人脸检测失败
            throw new ServiceException("获取人脸数据失败");
        }
        // The decoded image is used only to give the crop helpers the picture's size.
        BufferedImage bufferedImage = base64ToBufferedImage(frontIdentityImage);
        if (bufferedImage == null) {
            throw new ServiceException("获取图片大小失败");
        }
        // Origin and size come from PersonFileServiceImpl helpers; width and height also receive
        // the decoded image and the origin.
        int x = PersonFileServiceImpl.getX(faceData);
        int y = PersonFileServiceImpl.getY(faceData);
        int width = PersonFileServiceImpl.getWidth(faceData, bufferedImage, x);
        int height = PersonFileServiceImpl.getHeight(faceData, bufferedImage, y);
        String cropBase64 = openCvUtils.cropImgBase64(frontIdentityImage, x, y, width, height);
        ExtractFeatureResult extractFeatureResult = pineappleClient.extractFeature(ExtractFeatureParam.builder().img(cropBase64).build());
        if (extractFeatureResult == null) {
            throw new ServiceException("获取身份证正面人脸特征失败");
        }
        String featureOne = extractFeatureResult.getFeature();
        // 获取抓拍图像特征值
        ExtractFeatureResult extractFeatureResultTwo = pineappleClient.extractFeature(ExtractFeatureParam.builder().img(comparePicture).build());
        if (extractFeatureResultTwo == null) {
            throw new ServiceException("获取人脸特征失败");
        }
        String featureTwo = extractFeatureResultTwo.getFeature();
        ImgCompareParam imgCompareParam = ImgCompareParam.builder().featureA(featureOne).featureB(featureTwo).build();
        ImgCompareResult imgCompareResult = pineappleClient.imgCompare(imgCompareParam);
        if (imgCompareResult == null) {
            logger.error("证件识别失败,未返回响应");
            throw new ServiceException("证件识别失败");
        }
        String score = imgCompareResult.getScore();
        if (StringUtils.isBlank(score)) {
            logger.error("证件识别失败,可信分未返回");
            throw new ServiceException("证件识别失败");
        }
        // A non-numeric score throws NumberFormatException here, which add converts into its
        // generic error.
        double scoreDouble = Double.parseDouble(score);
        // Example: with the default 0.65, an engine score of "0.72" passes and "0.50" throws.
        if (scoreDouble < faceCompareScore) {
            logger.error("证件比对失败,未达到可信分");
            throw new ServiceException("证件比对失败");
        }
    }

    /**
     * Returns null when ImageIO finds no reader for the bytes or reading fails with IOException.
     * Invalid base64 makes the decoder throw IllegalArgumentException, which is not caught here.
     */
    private BufferedImage base64ToBufferedImage(String imgBase64) {
        byte[] image = Base64.getDecoder().decode(imgBase64);
        BufferedImage bufferedImage = null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(image)) {
            bufferedImage = ImageIO.read(bais);
        } catch (IOException e) {
            logger.error("获取图片大小异常：{}", e.getMessage());
        }
        return bufferedImage;
    }

    /**
     * Exactly one detected face is required: an empty list raises 53060432 and more than one
     * raises 53060433.
     */
    private FaceDetectResult.FaceData detectFace(String imgBase64) throws ServiceException {
        CpFaceDetectParam faceDetectParam = new CpFaceDetectParam();
        faceDetectParam.setImageBase64(imgBase64);
        LansatecResult<FaceDetectResult> result = cpImageStoreToolService.faceDetect(faceDetectParam);
        if (CollectionUtils.isEmpty(result.getData().getFaces())) {
            throw new ServiceException("53060432", messageSource.getMessage("53060432", null, LocaleContextHolder.getLocale()));
        }
        if (result.getData().getFaces().size() > 1) {
            throw new ServiceException("53060433", messageSource.getMessage("53060433", null, LocaleContextHolder.getLocale()));
        }
        return result.getData().getFaces().get(0);
    }

    /**
     * 比对身份证与入参人员姓名是否相同
     *
     * @param frontIdentityImage
     * @param paramName
     * @throws ServiceException
     */
    private void checkNameByOcrCard(String frontIdentityImage, String paramName) throws ServiceException {
        // Like checkCard, the check runs only when a front card image is supplied.
        if (StringUtils.isBlank(frontIdentityImage)) {
            return;
        }
        //根据证件识别获取名字
        OcrCardParam cardParam = OcrCardParam.builder()
                .app_id("")
                .app_secret("")
                .img(frontIdentityImage)
                .build();
        OcrCardResult ocrCardResult = pineappleClient.ocrCard(cardParam);
        if (ocrCardResult == null) {
            logger.error("根据身份证获取姓名失败,未正常响应");
            throw new ServiceException("员工姓名与身份证姓名校验失败");
        }
        // The engine must return a non-blank name; a missing response and a missing name raise the
        // same validation error.
        String name = ocrCardResult.getName();
        if (StringUtils.isBlank(name)) {
            logger.error("根据身份证获取姓名失败,引擎未返回姓名");
            throw new ServiceException("员工姓名与身份证姓名校验失败");
        }
        // Comparison is exact and case-sensitive, so a name with extra spaces or a null param name
        // fails.
        if (!name.equals(paramName)) {
            throw new ServiceException("员工姓名与身份证姓名不匹配");
        }
    }

    /**
     * 修改人员注册信息
     *
     * @param param
     * @param context
     * @return
     * @throws ServiceException
     */
    public LansatecResult<String> edit(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException {
        // 所属企业信息
        if (StringUtils.isBlank(param.getBusinessId())) {
            // The registry setting below is chosen by the stored row's business and source, while
            // checkAudit and the later checks use the incoming param's source and device code.
            param.setBusinessId(context.getCompany().getCompanyId());
        }
        boolean syncAccount = param.getCreateSysAccount() != null && param.getCreateSysAccount() == 1;
        if (syncAccount && StringUtils.isBlank(param.getSysAccountId())) {
            // 未传入账号ID
            String errorMessage = messageSource.getMessage("53014027", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014027", errorMessage);
        }
        // The row is loaded without a status filter, so INIT and REFUSE rows can be edited while
        // an AGREE row is rejected.
        ImgStorePersonAudit personAudit = imgStorePersonAuditMapper.selectByPrimaryKey(param.getId(), null);
        if (null == personAudit) {
            throw new ServiceException("53060548", messageSource.getMessage("53060548", null, LocaleContextHolder.getLocale()));
        }
        if (Objects.equals(personAudit.getAuditStatus(), CpPersonAuditEnum.AGREE.getCode())) {
            throw new ServiceException("53060549", messageSource.getMessage("53060549", null, LocaleContextHolder.getLocale()));
        }
        Integer settingType = RegistryTypeEnum.SELF_REGISTRY.getValue();
        if (CpPersonSourceEnum.CERT.getCode().shortValue() == personAudit.getSource().shortValue()) {
            settingType = RegistryTypeEnum.CERT_REGISTRY.getValue();
        }
        QueryPersonRegistryParam settingParam = new QueryPersonRegistryParam();
        settingParam.setBusinessId(personAudit.getBusinessId());
        settingParam.setType(settingType);
        LansatecResult<PersonRegistryResult> settingResult = personRegistryService.detail(settingParam, context);
        // A failed lookup or one without data falls through to the 53060541 error in the else
        // branch.
        if (settingResult.isSuccess() && null != settingResult.getData()) {
            PersonRegistryResult personRegistry = settingResult.getData();
            // 判断是否需要审核
            boolean needAudit = checkAudit(param.getSource(), param.getDeviceCode(), personRegistry);
            // 校验人员图片
            checkPicture(param);
            // 处理默认入参
            processParam(personRegistry, param);
            // 若无需审核,则进行正常的人员注册操作
            if (!needAudit) {
                // When review is not needed, the person is added directly and the existing audit
                // row is left unchanged.
                try {
                    return imgStorePersonService.add(param, context);
                } catch (Exception e) {
                    logger.error("exception:{}", e.getMessage());
                    if (e instanceof ServiceException) {
                        throw (ServiceException) e;
                    }
                    throw new ServiceException("53060535", messageSource.getMessage("53060535", null, LocaleContextHolder.getLocale()));
                }
            }
            // 校验属性项
            this.checkProperties(personRegistry.getPropertyList(), param);
            // 校验唯一属性(员工编号和账号重复),范围为待审核中的信息
            this.checkUniqueProperty(param, context);
            try {
                // 修改信息后要将状态改成未审核
                List<String> codes = JSONObject.parseArray(personAudit.getUserProperties(), String.class);
                for (String code : codes) {
                    // Organization and label codes carry paired id and name lists, so they are
                    // re-joined into comma strings rather than copied by reflection.
                    if ("organizationIds".contains(code)) {
                        personAudit.setOrganizationIds(listToString(param.getOrganizationIds()));
                        personAudit.setOrganizationNames(listToString(param.getOrganizationNames()));
                        continue;
                    }
                    if ("labelIds".equals(code)) {
                        personAudit.setLabelIds(listToString(param.getLabelIds()));
                        personAudit.setLabelNames(listToString(param.getLabelNames()));
                        continue;
                    }
                    // Any other code must name a field in both the param and entity classes. The
                    // ServiceException raised when one is missing is caught below and replaced by
                    // 53060535.
                    Field sourceField = ReflectionUtils.findField(AddPersonAuditParam.class, code);
                    Field targetField = ReflectionUtils.findField(ImgStorePersonAudit.class, code);
                    if (null == sourceField || null == targetField) {
                        throw new ServiceException("53014016", messageSource.getMessage("53014016", null, LocaleContextHolder.getLocale()));
                    }
                    sourceField.setAccessible(true);
                    targetField.setAccessible(true);
                    Object fieldValue = ReflectionUtils.getField(sourceField, param);
                    ReflectionUtils.setField(targetField, personAudit, fieldValue);
                }
                // Any edit, including one on a refused row, puts the row back into the pending
                // state.
                personAudit.setAuditStatus(CpPersonAuditEnum.INIT.getCode());
                imgStorePersonAuditMapper.updateByPrimaryKey(personAudit);
            } catch (Exception e) {
                logger.error("人员注册修改失败，原因：{}", e);
                throw new ServiceException("53060535", messageSource.getMessage("53060535", null, LocaleContextHolder.getLocale()));
            }
            return LansatecResult.success(personAudit.getId());
        } else {
            throw new ServiceException("53060541", messageSource.getMessage("53060541", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * 根据设备编码获取设备名称
     *
     * @param deviceCode
     * @param deviceResultList
     * @return
     */
    private String getDeviceName(String deviceCode, List<DeviceResult> deviceResultList) {
        // Returns the name of the first device whose code matches; null when the list is empty or
        // nothing matches.
        if (!CollectionUtils.isEmpty(deviceResultList)) {
            for (DeviceResult item : deviceResultList) {
                if (Objects.equals(item.getDeviceCode(), deviceCode)) {
                    return item.getDeviceName();
                }
            }
        }
        return null;
    }

    /**
     * 对属性进行校验,并记录编码和名称
     *
     * @param propertyList
     * @param param
     * @param <T>
     * @throws ServiceException
     */
    private <T> Pair<List<String>, List<String>> checkProperties(List<PersonPropertiesResult> propertyList, T param) throws ServiceException {
        // A null property list is an error, while an empty list passes and yields two empty lists.
        if (propertyList == null) {
            throw new ServiceException("53014018", messageSource.getMessage("53014018", null, LocaleContextHolder.getLocale()));
        }
        List<String> codeList = new ArrayList<>();
        List<String> nameList = new ArrayList<>();
        for (PersonPropertiesResult item : propertyList) {
            // Properties whose hasChecked is not 1 are not displayed, so they are neither recorded
            // nor checked for required values.
            if (item.getHasChecked() != 1) {
                // 属性未显示
                continue;
            }
            String code = item.getCode();
            String name = item.getName();
            codeList.add(code);
            nameList.add(name);
            // A required property must name a field of the param's class and hold a value whose
            // string form is not empty. Example: a null name fails with the property's reminder as
            // the message, and "Li" passes.
            if (item.getHasRequired() == 1) {// 必填校验
                Field field = ReflectionUtils.findField(param.getClass(), code);
                if (field == null) {
                    throw new ServiceException("53014016", messageSource.getMessage("53014016", null, LocaleContextHolder.getLocale()));
                }
                field.setAccessible(true);
                Object fieldValue = ReflectionUtils.getField(field, param);
                if (fieldValue == null || StringUtils.isEmpty(String.valueOf(fieldValue))) {
                    throw new ServiceException("53014017", item.getReminder());
                }
            }
        }
        return new Pair<>(codeList, nameList);
    }

    /**
     * 对账号和员工编号进行唯一校验(待审核信息)
     *
     * @param param
     * @throws ServiceException
     */
    private void checkUniqueProperty(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException {
        // 账号
        if (StringUtils.isNotEmpty(param.getUserName())) {
            // Account name uniqueness is checked against rows in the same business with INIT
            // status; the query also carries the param's id, and any row returned counts as a
            // clash.
            ImgStorePersonUniqueDto queryDto = new ImgStorePersonUniqueDto();
            queryDto.setId(param.getId());
            queryDto.setBusinessId(param.getBusinessId());
            queryDto.setAuditStatus(CpPersonAuditEnum.INIT.getCode());
            queryDto.setUserName(param.getUserName());
            ImgStorePersonAudit conditionAudit = imgStorePersonAuditMapper.findByCondition(queryDto);
            if (conditionAudit != null) {
                // 账号在待审核信息中已存在
                throw new ServiceException("53014013", messageSource.getMessage("53014013", null, LocaleContextHolder.getLocale()));
            }
        }
        // 员工编号
        if (StringUtils.isNotEmpty(param.getPersonCode())) {
            // Same pending-scope query for the employee number, raising 53014012 on a clash.
            ImgStorePersonUniqueDto queryDto = new ImgStorePersonUniqueDto();
            queryDto.setId(param.getId());
            queryDto.setBusinessId(param.getBusinessId());
            queryDto.setAuditStatus(CpPersonAuditEnum.INIT.getCode());
            queryDto.setPersonCode(param.getPersonCode());
            ImgStorePersonAudit conditionAudit = imgStorePersonAuditMapper.findByCondition(queryDto);
            if (conditionAudit != null) {
                // 员工编号在待审核信息中已存在
                throw new ServiceException("53014012", messageSource.getMessage("53014012", null, LocaleContextHolder.getLocale()));
            }
        }
        // For certificate sources, the property bound to the card id in the certificate registry
        // decides which field is unique. Its value is read from the param by reflection, copied
        // onto a probe entity with business and INIT status, and any match from queryMore is a
        // clash.
        if (CpPersonSourceEnum.CERT.getCode().shortValue() == param.getSource().shortValue()) {
            // 证件唯一性
            QueryPersonRegistryParam registryParam = new QueryPersonRegistryParam();
            registryParam.setBusinessId(param.getBusinessId());
            registryParam.setType(RegistryTypeEnum.CERT_REGISTRY.getValue());
            registryParam.setBindPropertyCode(CertPropertyEnum.CARD_ID.getValue());
            LansatecResult<PersonPropertiesResult> personPropertiesResult =
                    personRegistryService.getBindProperty(registryParam, context);
            if (!personPropertiesResult.isSuccess() || personPropertiesResult.getData() == null) {
                throw new ServiceException("53014022",
                        messageSource.getMessage("53014022", null, LocaleContextHolder.getLocale()));
            }
            PersonPropertiesResult personProperties = personPropertiesResult.getData();
            ImgStorePersonAudit auditParam = new ImgStorePersonAudit();
            auditParam.setBusinessId(param.getBusinessId());
            auditParam.setAuditStatus(CpPersonAuditEnum.INIT.getCode());
            Field paramField = ReflectionUtils.findField(param.getClass(), personProperties.getCode());
            paramField.setAccessible(true);
            Object value = ReflectionUtils.getField(paramField, param);
            Field personParamField = ReflectionUtils.findField(auditParam.getClass(), personProperties.getCode());
            personParamField.setAccessible(true);
            ReflectionUtils.setField(personParamField, auditParam, value);
            List<ImgStorePersonAudit> queryList = imgStorePersonAuditMapper.queryMore(auditParam);
            if (!CollectionUtil.isEmpty(queryList)) {
                throw new ServiceException("53014023",
                        messageSource.getMessage("53014023", null, LocaleContextHolder.getLocale()));
            }
        }
        // 校验属性唯一性
        LansatecResult<String> uniqueResult = imgPersonHandler.checkUniqueProperty(param, context);
        if (!uniqueResult.isSuccess()) {
            throw new ServiceException(uniqueResult.getCode(), uniqueResult.getMessage());
        }
    }

    /**
     * isBase64 is on only when the flag is exactly 1. With it on, the three pictures are treated
     * as base64 and quality-checked, then uploaded, and the param fields are replaced by stored
     * paths. With it off, they are checked as URLs and left unchanged.
     */
    private void checkPicture(AddPersonAuditParam param) throws ServiceException {
        boolean isBase64 = Objects.equals(param.getIsBase64(), 1);
        // 校验抓拍图片质量
        checkPicQuality(param.getComparePicture(), isBase64);
        // 校验正面照质量
        checkPicQuality(param.getFrontIdentityImage(), isBase64);
        // 校验反面照质量
        checkPicQuality(param.getReverseIdentityImage(), isBase64);
        if (isBase64) {
            // 若为base64则上传至文件服务器
            String comparePicPath = uploadImg(param.getComparePicture());
            String showPicPath;
            // When the show picture is the same string as the compare picture, the compare
            // upload's path is reused instead of uploading twice.
            if (Objects.equals(param.getShowPicture(), param.getComparePicture())) {
                showPicPath = comparePicPath;
            } else {
                showPicPath = uploadImg(param.getShowPicture());
            }
            param.setShowPicture(showPicPath);
            param.setComparePicture(comparePicPath);
            // Card images are uploaded into the *Picture fields while the *Image fields keep their
            // original content.
            param.setFrontIdentityPicture(uploadImg(param.getFrontIdentityImage()));
            param.setReverseIdentityPicture(uploadImg(param.getReverseIdentityImage()));
        }
    }

    /**
     * The source rule itself lives in the param's isValidSource.
     */
    private void checkSource(AddPersonAuditParam param) throws ServiceException {
        if (!param.isValidSource()) {
            // 请求来源无效
            throw new ServiceException("53060533", messageSource.getMessage("53060533", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * 判断属性是否全部选中
     *
     * @param registrySetting
     * @param propName
     * @return
     */
    private boolean isPropAllChecked(PersonRegistryResult registrySetting, String... propName) {
        // Counts setting properties whose code is in the list and whose hasChecked equals CHECKED.
        // Example: with labelIds and organizationIds both checked, the count 2 equals the two
        // names, giving true.
        List<String> propList = Arrays.asList(propName);
        long count = registrySetting.getPropertyList().stream().filter(item -> propList.contains(item.getCode()) && Objects.equals(item.getHasChecked(), StatusEnum.CHECKED.getValue())).count();
        return count == propName.length;
    }

    /**
     * 处理入参默认值(所属分区和标签)
     *
     * @param registrySetting
     * @param param
     */
    private void processParam(PersonRegistryResult registrySetting, AddPersonAuditParam param) throws ServiceException {
        // Registration is rejected when the request and the setting give no organizations and no
        // labels while both properties are shown.
        if (CollectionUtils.isEmpty(param.getOrganizationIds())
                && CollectionUtils.isEmpty(registrySetting.getOrganizationList())
                && CollectionUtils.isEmpty(param.getLabelIds())
                && CollectionUtils.isEmpty(registrySetting.getLabelList())
                && isPropAllChecked(registrySetting, "labelIds", "organizationIds")) {
            throw new ServiceException("53014020",
                    messageSource.getMessage("53014020", null, LocaleContextHolder.getLocale()));
        }
        // Default organizations come from the setting only when the request has none; ids and
        // names are filled in matching order.
        if ((CollectionUtils.isEmpty(param.getOrganizationIds())) && (!CollectionUtils.isEmpty(registrySetting.getOrganizationList()))) {
            List<String> organizationIds = new ArrayList<>();
            List<String> organizationNames = new ArrayList<>();
            registrySetting.getOrganizationList().forEach(item -> {
                organizationIds.add(item.getId());
                organizationNames.add(item.getName());
            });
            param.setOrganizationIds(organizationIds);
            param.setOrganizationNames(organizationNames);
        }
        // Labels get the same defaulting as organizations.
        if ((CollectionUtils.isEmpty(param.getLabelIds())) && (!CollectionUtils.isEmpty(registrySetting.getLabelList()))) {
            List<String> labelIds = new ArrayList<>();
            List<String> labelNames = new ArrayList<>();
            registrySetting.getLabelList().forEach(item -> {
                labelIds.add(item.getId());
                labelNames.add(item.getName());
            });
            param.setLabelIds(labelIds);
            param.setLabelNames(labelNames);
        }
    }

    /**
     * 将List<String>内容转换成字符串,以逗号分割
     *
     * @param list
     * @return
     */
    private String listToString(List<String> list) {
        // A null or empty list gives null. Null and empty items are dropped and the trailing comma
        // removed, so ["a", "", "b"] gives "a,b", while a list of only empty items gives an empty
        // string.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        list.stream().filter(item -> !StringUtils.isEmpty(item)).forEach(item ->
                sb.append(item).append(",")
        );
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * 判断人员是否需要审核
     *
     * @param source
     * @param deviceCode
     * @param registrySetting
     * @return
     * @throws ServiceException
     */
    private boolean checkAudit(Short source, String deviceCode, PersonRegistryResult registrySetting) throws ServiceException {
        // Device and certificate sources must name a device, the setting's status must be 1, and
        // the device must be configured; then deviceStatus equal to 1 means review is needed.
        // Every other source is decided by codeStatus equal to 1.
        if (Objects.equals(CpPersonSourceEnum.DEVICE.getCode(), source)
                || Objects.equals(CpPersonSourceEnum.CERT.getCode(), source)) {
            // 来源为设备或证件
            if (StringUtils.isEmpty(deviceCode)) {
                throw new ServiceException("53060542", messageSource.getMessage("53060542", null, LocaleContextHolder.getLocale()));
            }
            if (!Objects.equals(registrySetting.getStatus(), 1)) {
                // 设备来源的注册总开关未开启
                throw new ServiceException("53060534", messageSource.getMessage("53060534", null, LocaleContextHolder.getLocale()));
            }
            // 校验设备是否在配置的设备中
            if (!isDeviceValid(deviceCode, registrySetting.getDeviceList())) {
                throw new ServiceException("53060543", messageSource.getMessage("53060543", null, LocaleContextHolder.getLocale()));
            }
            // 返回设备设置中的审核状态
            return Objects.equals(registrySetting.getDeviceStatus(), 1);
        }
        return Objects.equals(registrySetting.getCodeStatus(), 1);
    }

    /**
     * 对于传入的图片质量进行校验
     *
     * @param data
     * @param isBase64
     * @throws ServiceException
     */
    private void checkPicQuality(String data, boolean isBase64) throws ServiceException {
        // Empty data is skipped, so optional images pass without a remote call. The flag decides
        // whether the data is sent as base64 or as a URL.
        if (StringUtils.isEmpty(data)) {
            return;
        }
        AgFeatureExtractParam featureExtractParam = new AgFeatureExtractParam();
        if (isBase64) {
            featureExtractParam.setImageBase64(data);
        } else {
            featureExtractParam.setImageUrl(data);
        }
        // 调用组件进行图片分析
        LansatecResult<AgFeatureExtractResult> result = cpImageStoreToolService.extractFeature(featureExtractParam);
        logger.info("scoreResult:{}", JSONObject.toJSONString(result));
        // When extraction fails or returns no data, the service's own code and message are
        // rethrown.
        if (!result.isSuccess() || result.getData() == null) {
            // 未查询到图片分析结果
            throw new ServiceException(result.getCode(), result.getMessage());
        }
        AgFeatureExtractResult featureExtractResult = result.getData();
        Double score = featureExtractResult.getScore();
        logger.info("score:{}", score);
        // Example: with a threshold of 0.7, a score of 0.65 raises 53003820, while 0.7 exactly
        // passes.
        if (imgQualityScore > score) {
            throw new ServiceException("53003820", messageSource.getMessage("53003820", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * 将base64上传至文件服务器
     *
     * @param base64
     * @return
     * @throws ServiceException
     */
    private String uploadImg(String base64) throws ServiceException {
        // Empty input gives a null path, which leaves the matching param picture null.
        if (StringUtils.isEmpty(base64)) {
            return null;
        }
        // A null compression result becomes an empty dto, so the fallback below yields an empty
        // string and the method logs and returns null instead of throwing.
        ImageInfoDto compressInfoDto = Optional.ofNullable(openCvUtils.getGraphicsCompressBase64(base64)).orElse(new ImageInfoDto());
        // 未压缩(宽度不超过压缩宽度)时上传原图
        String compressBase64 = StringUtils.isEmpty(compressInfoDto.getBase64Compress()) ? compressInfoDto.getBase64() : compressInfoDto.getBase64Compress();
        if (StringUtils.isEmpty(compressBase64)) {
            // 图片压缩失败
            logger.error("图片压缩失败");
            return null;
        }
        byte[] bytes = Base64Utils.getBytes(compressBase64);
        // The limit applies to the decoded bytes of the image that will be uploaded, after
        // compression.
        if (bytes.length > ImageStoreConstants.MAX_FILE) {
            // 文件大小超出上限
            throw new ServiceException("53060428", messageSource.getMessage("53060428", null, LocaleContextHolder.getLocale()));
        }
        // Each upload gets a fresh UUID file name, so the same image uploaded twice gets two
        // paths.
        String fileName = ToolUtil.generateUUID();
        logger.info("上传文件:{},size={}", fileName, bytes.length);
        LansatecResult<String> storeResult = personFileService.upload(fileName, bytes);
        // Only a successful result with a non-blank path counts; anything else raises 80014013.
        if (storeResult != null && storeResult.isSuccess() && StringUtils.isNotBlank(storeResult.getData())) {
            return storeResult.getData();
        }
        throw new ServiceException("80014013", messageSource.getMessage("80014013", null, LocaleContextHolder.getLocale()));
    }

    /**
     * 判断设备是否在设置的设备集合中
     *
     * @param deviceCode
     * @param deviceList
     * @return
     */
    private boolean isDeviceValid(String deviceCode, List<DeviceResult> deviceList) {
        // An empty or null device list means no device is valid; StringUtils.equals also handles a
        // null device code.
        if (CollectionUtils.isEmpty(deviceList)) {
            return false;
        }
        return deviceList
                .stream()
                .anyMatch(device -> StringUtils.equals(deviceCode, device.getDeviceCode()));
    }

    /**
     * 根据传入属性,审核通过并生成用户,修改审核表状态为通过
     *
     * @param param
     * @param context
     * @return
     * @throws ServiceException
     */
    @LansatecParamsValidate
    public LansatecResult<String> auditAgree(AddPersonAuditParam param, LansatecCallContext context) throws ServiceException {
        // 同步账号信息为false
        param.setCreateSysAccount((short) 0);
        // Before this, account sync is forced off so approval never creates a system account. The
        // lookup is filtered by INIT status.
        ImgStorePersonAudit personAudit = this.getAuditById(param.getId());
        try {
            //校验人员抓拍图片
            checkPicture(param);
            // 将审核信息赋值给传入参数
            cn.lansatec.service.organization.utils.BeanCopyUtils.copyPropertiesIgnoreNull(personAudit, param);
            // The row keeps ids as comma strings, so when the merged param still lacks lists they
            // are split back; "o1,o2" becomes [o1, o2]. Names are not restored here.
            if (CollectionUtils.isEmpty(param.getOrganizationIds()) && StringUtils.isNotEmpty(personAudit.getOrganizationIds())) {
                param.setOrganizationIds(Arrays.asList(personAudit.getOrganizationIds().split(",")));
            }
            if (CollectionUtils.isEmpty(param.getLabelIds()) && StringUtils.isNotEmpty(personAudit.getLabelIds())) {
                param.setLabelIds(Arrays.asList(personAudit.getLabelIds().split(",")));
            }

            // 生成新的人员ID
            String personId = uuidSerial.uuid();

            // 新建用户,并输出新增的人员ID,使用代理对象
            PersonAuditServiceImpl proxyObj = (PersonAuditServiceImpl) AopContext.currentProxy();
            List<String> imageIdResultList = proxyObj.auditAgreeTransactional(param, context, personAudit, personId);
            // Notifications run after auditAgreeTransactional has returned, so its transaction has
            // already finished. Each image id gets its own task on a parallel stream.
            if (Collections3.isNotEmpty(imageIdResultList)) {
                //通知人脸比对组件
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
            return LansatecResult.success(personId);
        } catch (ServiceException e) {
            logger.error("人员注册审核通过失败，原因：{}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("人员注册审核通过失败，原因：{}", e);
            throw new ServiceException("53060539", messageSource.getMessage("53060539", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * The person insert and the audit update share one transaction on the transactionManager bean,
     * and any exception rolls both back. List fields are re-joined only when non-empty, so empty
     * lists keep the stored strings. The row ends with status AGREE and the caller as its last
     * updater.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> auditAgreeTransactional(AddPersonAuditParam param, LansatecCallContext context, ImgStorePersonAudit personAudit, String personId) throws ServiceException, ImageStoreException {
        // 保存用户信息
        List<String> result = imgPersonHandler.addTransactional(param, context, personId);
        // 将传入的数据合并到待审核信息中,并将状态改为已审核
        cn.lansatec.service.organization.utils.BeanCopyUtils.copyPropertiesIgnoreNull(param, personAudit);
        // 手动设置分区标签信息(细节)
        if (!CollectionUtils.isEmpty(param.getOrganizationIds())) {
            personAudit.setOrganizationIds(listToString(param.getOrganizationIds()));
        }
        if (!CollectionUtils.isEmpty(param.getOrganizationNames())) {
            personAudit.setOrganizationNames(listToString(param.getOrganizationNames()));
        }
        if (!CollectionUtils.isEmpty(param.getLabelIds())) {
            personAudit.setLabelIds(listToString(param.getLabelIds()));
        }
        if (!CollectionUtils.isEmpty(param.getLabelNames())) {
            personAudit.setLabelNames(listToString(param.getLabelNames()));
        }
        personAudit.setLastUpdateTime(System.currentTimeMillis());
        personAudit.setLastUpdateUserId(context.getUser().getCaller());
        personAudit.setAuditStatus(CpPersonAuditEnum.AGREE.getCode());
        imgStorePersonAuditMapper.update(personAudit);
        return result;
    }

    /**
     * 通过ID获取待审核信息
     *
     * @param id
     * @return
     * @throws ServiceException
     */
    private ImgStorePersonAudit getAuditById(String id) throws ServiceException {
        // A blank id raises 53060537. The lookup is filtered by INIT status, and a row that is not
        // found raises 53060538.
        if (StringUtils.isEmpty(id)) {
            throw new ServiceException("53060537", messageSource.getMessage("53060537", null, LocaleContextHolder.getLocale()));
        }
        ImgStorePersonAudit personAudit = imgStorePersonAuditMapper.selectByPrimaryKey(id, CpPersonAuditEnum.INIT.getCode());
        if (personAudit == null) {
            throw new ServiceException("53060538", messageSource.getMessage("53060538", null, LocaleContextHolder.getLocale()));
        }
        return personAudit;
    }

    /**
     * 通过人员注册信息ID进行审核拒绝
     *
     * @param id
     * @param context
     * @return
     * @throws ServiceException
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    @LansatecParamsValidate
    public LansatecResult<Boolean> auditRefuse(String id, LansatecCallContext context) throws ServiceException {
        // Runs in the transaction declared on this method. The row must be found by the
        // INIT-filtered lookup before it is marked REFUSE with the caller and the current time.
        ImgStorePersonAudit personAudit = this.getAuditById(id);
        personAudit.setId(id);
        personAudit.setLastUpdateTime(System.currentTimeMillis());
        personAudit.setLastUpdateUserId(context.getUser().getCaller());
        personAudit.setAuditStatus(CpPersonAuditEnum.REFUSE.getCode());
        try {
            // An update failure is logged and replaced by 53060539, which also rolls back the
            // method's transaction.
            imgStorePersonAuditMapper.update(personAudit);
        } catch (Exception e) {
            logger.error("人员注册审核拒绝失败，原因：", e);
            throw new ServiceException("53060539", messageSource.getMessage("53060539", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(true);
    }

    /**
     * 批量审核同构
     *
     * @param ids
     * @param context
     * @return
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> batchAgree(List<String> ids, LansatecCallContext context) throws ServiceException {
        // An empty or null id list is rejected before any query.
        if (CollectionUtils.isEmpty(ids)) {
            throw new ServiceException("53060537",
                    messageSource.getMessage("53060537", null, LocaleContextHolder.getLocale()));
        }
        try {
            // 根据id集合查询待审核信息
            List<ImgStorePersonAudit> auditList = imgStorePersonAuditMapper.queryByIds(ids, CpPersonAuditEnum.INIT.getCode());
            if (CollectionUtils.isEmpty(auditList)) {
                // 待审核信息为空
                return LansatecResult.fail("53060538",
                        messageSource.getMessage("53060538", null, LocaleContextHolder.getLocale()));
            }
            String updateUserId = context.getUser().getCaller();
            //无事务上下文
            List<String> imageIdResultList = imgPersonHandler.batchAgreeTransactional(context, auditList, updateUserId);
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        } catch (ServiceException e) {
            logger.error("人员注册批量同构失败，原因：{}", e.getMessage());
            throw e;
        } catch (Exception e) {
            logger.error("人员注册批量同构失败，原因：{}", e);
            throw new ServiceException("53060539", messageSource.getMessage("53060539", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(true);
    }

    /**
     * 批量审核拒绝
     *
     * @param ids
     * @param context
     * @return
     * @throws ServiceException
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    @LansatecParamsValidate
    public LansatecResult<Boolean> batchRefuse(List<String> ids, LansatecCallContext context) throws ServiceException {
        // An empty id list is rejected. Each id becomes an apply record with the same timestamp,
        // caller and REFUSE status, and the INIT code is passed to the batch update together with
        // the list.
        if (CollectionUtils.isEmpty(ids)) {
            throw new ServiceException("53060537",
                    messageSource.getMessage("53060537", null, LocaleContextHolder.getLocale()));
        }
        long time = System.currentTimeMillis();
        String updateUserId = context.getUser().getCaller();
        // Example: ids [a, b] produce two apply records that differ only in id.
        List<ImgStorePersonAuditApply> applyList = ids.stream().map(id ->
                new ImgStorePersonAuditApply(id, time, updateUserId, CpPersonAuditEnum.REFUSE.getCode())
        ).collect(Collectors.toList());
        try {
            imgStorePersonAuditMapper.batchUpdate(applyList, CpPersonAuditEnum.INIT.getCode());
        } catch (Exception e) {
            logger.error("人员注册批量拒绝失败，原因：", e);
            throw new ServiceException("53060539", messageSource.getMessage("53060539", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(true);
    }

    /**
     * 人员注册信息列表分页查询(符合条件)
     *
     * @param param
     * @param page
     * @param context
     * @return
     * @throws ServiceException
     */
    public LansatecResult<LansatecPageAble<PersonAuditGetResult>> page(PersonAuditQueryParam param, LansatecPageInfo page, LansatecCallContext context) throws ServiceException {
        // The business id falls back to the caller's company, and the query param is copied into
        // the mapper dto.
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        ImgStorePersonAuditQueryDto dto = BeanCopyUtils.copyProperties(param, new ImgStorePersonAuditQueryDto());
        dto.setBusinessId(businessId);
        LansatecPageAble<PersonAuditGetResult> pageAble;
        try {
            // PageHelper pages the next mapper query on this thread, so startPage must sit
            // directly before query; the result is then the Page that is cast below.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            Page<ImgStorePersonAudit> pageData = (Page<ImgStorePersonAudit>) imgStorePersonAuditMapper.query(dto);
            List<ImgStorePersonAudit> result = Optional.ofNullable(pageData.getResult()).orElse(Collections.emptyList());
            // 查询用户属性
            List<ImgStorePersonProperties> propertyList = imgStorePersonPropertiesMapper.selectByIds(businessId, null);
            Map<String, ImgStorePersonProperties> propertyMap = propertyList.stream().collect(Collectors.toMap(ImgStorePersonProperties::getCode, pro -> pro));
            List<PersonAuditGetResult> collect = result.stream().map(item -> {
                PersonAuditGetResult auditGetResult = BeanCopyUtils.copyProperties(item, PersonAuditGetResult.class);
                auditGetResult.setUserPropertiesList(getUserProperties(item, propertyMap));
                return auditGetResult;
            }).collect(Collectors.toList());
            // The total count comes from the Page, not from the size of the current page.
            pageAble = new LansatecPageAble<>(collect, page, pageData.getTotal());
        } catch (Exception e) {
            logger.error("分页查询人员注册信息失败，原因：", e);
            throw new ServiceException("53060540", messageSource.getMessage("53060540", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(pageAble);
    }


    /**
     * 从实体对象中获取某些字段信息
     *
     * @param audit
     * @param propertyMap
     * @return
     */
    private List<UserProperties> getUserProperties(ImgStorePersonAudit audit, Map<String, ImgStorePersonProperties> propertyMap) {
        // A null audit gives an empty list. Stored codes and names are paired by index only when
        // both JSON arrays are non-empty and equal in length. Example: codes ["name",
        // "organizationIds"] and names ["Name", "Org"] give two entries, the second holding the
        // comma-joined organization names.
        List<UserProperties> result = new ArrayList<>();
        if (audit == null) {
            return result;
        }
        List<String> codes = JSONObject.parseArray(audit.getUserProperties(), String.class);
        List<String> names = JSONObject.parseArray(audit.getUserPropertiesName(), String.class);
        if (!CollectionUtils.isEmpty(codes) && !CollectionUtils.isEmpty(names) && codes.size() == names.size()) {
            for (int i = 0; i < codes.size(); i++) {
                UserProperties properties = new UserProperties();
                String code = codes.get(i);
                properties.setCode(code);
                properties.setLabel(names.get(i));
                // The type comes from the business's property definitions looked up by the stored
                // code.
                properties.setType(propertyMap.get(code).getType().shortValue());
                // 通过反射获取对应字段值
                Object fieldValue;
                // Organization and label entries show the stored names instead of the ids.
                if (Objects.equals(code, "organizationIds")) {
                    fieldValue = audit.getOrganizationNames();
                } else if (Objects.equals(code, "labelIds")) {
                    fieldValue = audit.getLabelNames();
                } else {
                    Field field = ReflectionUtils.findField(audit.getClass(), code);
                    // A code with no matching field on the entity is skipped and gets no entry.
                    if (field == null) continue;
                    field.setAccessible(true);
                    fieldValue = ReflectionUtils.getField(field, audit);
                }
                properties.setValue(fieldValue);
                result.add(properties);
            }
        }
        // Device-sourced rows get an extra deviceName entry appended after the stored properties.
        if (Objects.equals(audit.getSource(), CpPersonSourceEnum.DEVICE.getCode())) {
            UserProperties properties = new UserProperties();
            properties.setCode("deviceName");
            properties.setLabel("设备名称");
            properties.setValue(audit.getDeviceName());
            result.add(properties);
        }
        return result;
    }

    /**
     * 用户注册进度查询—校验验证码
     *
     * @param param
     * @param context
     * @return
     */
    public LansatecResult<PersonAuditResult> userCheck(PersonAuditCheckParam param, LansatecCallContext context) throws ServiceException {
        // The captcha must pass before any lookup.
        LansatecResult<Boolean> checkCaptcha = captchaService.checkCaptcha(param);
        if (!checkCaptcha.isSuccess()) {
            throw new ServiceException("53060546", messageSource.getMessage("53060546", null, LocaleContextHolder.getLocale()));
        }
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        param.setBusinessId(businessId);
        // checkName must be known to CpPersonAuditUniqueEnum and also be a field of the query dto;
        // either failure raises 53060547.
        String column = CpPersonAuditUniqueEnum.getMessage(param.getCheckName());
        if (column == null) {
            throw new ServiceException("53060547", messageSource.getMessage("53060547", null, LocaleContextHolder.getLocale()));
        }
        ImgStoreAuditUserQueryDto queryDto = new ImgStoreAuditUserQueryDto();
        queryDto.setBusinessId(businessId);
        Field targetField = ReflectionUtils.findField(queryDto.getClass(), param.getCheckName());
        if (targetField == null) {
            throw new ServiceException("53060547", messageSource.getMessage("53060547", null, LocaleContextHolder.getLocale()));
        }
        targetField.setAccessible(true);
        // The submitted value is set by reflection into the dto field named by checkName, and
        // userQuery filters by it together with the business.
        ReflectionUtils.setField(targetField, queryDto, param.getCheckNameValue());
        ImgStorePersonAudit personAudit;
        try {
            // A query failure and a missing row both return the 53060548 fail result instead of
            // throwing.
            personAudit = imgStorePersonAuditMapper.userQuery(queryDto);
        } catch (Exception e) {
            logger.error("人员注册查询失败，原因：{}", e.getMessage());
            return LansatecResult.fail("53060548", messageSource.getMessage("53060548", null, LocaleContextHolder.getLocale()));
        }
        if (personAudit == null) {
            return LansatecResult.fail("53060548", messageSource.getMessage("53060548", null, LocaleContextHolder.getLocale()));
        }
        // 审核状态
        Short auditStatus = personAudit.getAuditStatus();
        PersonAuditResult auditResult = new PersonAuditResult();
        auditResult.setAuditStatus(auditStatus);
        // The result carries the status code and the message CpPersonAuditEnum maps it to.
        auditResult.setAuditStatusStr(CpPersonAuditEnum.getMessage(auditStatus));
        return LansatecResult.success(auditResult);
    }

    /**
     * 用户注册详情接口
     *
     * @param param
     * @param context
     * @return
     * @throws ServiceException
     */
    public LansatecResult<PersonAuditGetResult> checkById(PersonAuditParam param, LansatecCallContext context) throws ServiceException {
        // A blank id returns a fail result, while an unknown id raises an exception; the row is
        // loaded without a status filter.
        if (StringUtils.isBlank(param.getId())) {
            return LansatecResult.fail("53060545", messageSource.getMessage("53060545", null, LocaleContextHolder.getLocale()));
        }
        ImgStorePersonAudit personAudit = imgStorePersonAuditMapper.selectByPrimaryKey(param.getId(), null);
        if (null == personAudit) {
            throw new ServiceException("53060548", messageSource.getMessage("53060548", null, LocaleContextHolder.getLocale()));
        }
        // Property types come from the row's own business, not the caller's company.
        List<ImgStorePersonProperties> propertyList = imgStorePersonPropertiesMapper.selectByIds(personAudit.getBusinessId(), null);
        Map<String, ImgStorePersonProperties> propertyMap = propertyList.stream().collect(Collectors.toMap(ImgStorePersonProperties::getCode, pro -> pro));
        PersonAuditGetResult result = BeanCopyUtils.copyProperties(personAudit, PersonAuditGetResult.class);
        result.setUserPropertiesList(getUserProperties(personAudit, propertyMap));
        return LansatecResult.success(result);
    }
}
