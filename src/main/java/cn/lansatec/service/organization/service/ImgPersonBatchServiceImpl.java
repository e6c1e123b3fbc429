/*
 * Imports people in bulk from parsed spreadsheet rows and records each import batch.
 * handlerBatchPersonImport drives the work. generatePersonParams checks every row against the
 * property definitions held in the shared BatchImportContext and fills an AddImgPersonParam.
 * personParamsToEntity turns those into person, organization-link and label-link entities,
 * optional accounts are created through PortalUserService, and everything is written in one
 * transactional call before group sync tasks are queued. Each rejected or inserted person leaves a
 * BatchDetailInsertBatchParam, and the context's success and fail counters are advanced from those
 * lists. insert and page create and list the batch records.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.organization.batch.param.BatchDetailInsertBatchParam;
import cn.lansatec.client.organization.batch.param.BatchImportQueryParam;
import cn.lansatec.client.organization.batch.result.BatchImportQueryResult;
import cn.lansatec.client.organization.batch.service.ImgPersonBatchDetailService;
import cn.lansatec.client.organization.batch.service.ImgPersonBatchService;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;
import cn.lansatec.client.organization.personimg.param.BatchImportParam;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.client.organization.service.PictureRevisionService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.component.client.resource.ext.user.param.PortalUserAccountBatchAddParam;
import cn.lansatec.component.client.resource.ext.user.result.PortalUserAccountBatchAddResult;
import cn.lansatec.component.client.resource.ext.user.service.PortalUserService;
import cn.lansatec.data.organization.entity.BatchImport;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.PersonBatchImportMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.OpenCvUtils;
import cn.lansatec.service.organization.schedule.BatchImportContext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springside.modules.utils.Collections3;

/**
 * 人员批量录入相关实现类
 *
 */
@Service
public class ImgPersonBatchServiceImpl extends AbstractImagStoreService implements ImgPersonBatchService {

    /**
     * Property codes that send a cell to a dedicated handler in checkRecordAndFillParam instead of
     * the generic reflection path. floorName and floorNames become zone id strings, and
     * organizationIds and labelIds become id lists.
     */
    private final String ORG_NAME = "organizationIds";
    private final String LABEL_NAME = "labelIds";
    private final String floorName = "floorName";
    private final String floorNames = "floorNames";
    /**
     * Compared case-insensitively in handlerPropertyTypeAndFillParam to pick the compressing
     * upload over the plain upload for this image property.
     */
    private final String COMPARE_PICTURE_NAME = "comparePicture";

    @Autowired
    private MessageSource messageSource;
    @Autowired
    private PersonBatchImportMapper personBatchImportMapper;
    @Autowired
    private ImgPersonBatchDetailService imgPersonBatchDetailService;
    @Autowired
    private UUIDSerial uuidSerial;
    @Autowired
    private ImgPersonManager imgPersonManager;
    @Autowired
    private OpenCvUtils openCvUtils;
    @Autowired
    private PictureRevisionService pictureRevisionService;
    @Autowired
    private PortalUserService portalUserService;
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;
    @Value("${imageQualityScore}")
    private Double imgQualityScore;
    @Resource
    private PersonFileService personFileService;

    @Resource
    private ImgStorePersonPropertiesMapper propertiesMapper;


    /**
     * Needs exactly 11 characters: a leading 1, one character from the bracket set, then nine
     * digits. For example 13812345678 passes, while 12812345678 fails because 2 is not in the set.
     */
    private final String PHONE_REGEXP = "^[1][3,4,5,6,7,8,9][0-9]{9}$";
    private final String EMAIL_REGEXP = "^[A-Za-z0-9]+@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$";
    /**
     * Matches any non-empty string with no character in the U+4E00 to U+9FA5 ideograph range. It
     * is used for both person code and user name.
     */
    private final String NO_CHINESE_REGEXP = "^[^\\u4e00-\\u9fa5]+$";

    /**
     * The context must be a BatchImportContext, or the cast throws. Rows are processed as one
     * chunk, and the chunk's outcome is added to the context's shared counters instead of
     * replacing them.
     */
    @Override
    public <T> void handlerBatchPersonImport(List<List<String>> batchRecordList, T context, String filePath) {
        BatchImportContext importContext = (BatchImportContext) context;
        // Collects one entry per failed row or person plus one per inserted person. Its final size
        // minus the inserted count gives the fail count.
        List<BatchDetailInsertBatchParam> batchDetailInsertBatchParams = new ArrayList<>(batchRecordList.size());
        List<AddImgPersonParam> personParamList = generatePersonParams(batchRecordList, filePath,
                importContext, batchDetailInsertBatchParams);
        List<ImgStorePerson> needInsertList = new ArrayList<>(personParamList.size());
        List<ImgStorePersonOrganization> personOrganizationList = new ArrayList<>(personParamList.size());
        List<ImgStorePersonLabel> personLabelList = new ArrayList<>(personParamList.size());
        List<ImgStorePerson> needCreateAccountList = new ArrayList<>(personParamList.size());
        // Fills the four output lists in place. Persons that fail conversion are left out of them
        // and get a failure detail instead.
        personParamsToEntity(importContext, batchDetailInsertBatchParams, personParamList,
                needInsertList, personOrganizationList, personLabelList, needCreateAccountList);
        try {
            // Only persons that asked for an account are sent to the portal. Persons the portal
            // reports as failed are dropped before insert and logged as failures. If the portal
            // call as a whole fails, the ServiceException reaches the outer catch, and every
            // pending person in the chunk counts as failed.
            if (!CollectionUtils.isEmpty(needCreateAccountList)) {
                List<PortalUserAccountBatchAddResult.ErrorInfo> errorInfoList = addUserAccountUsePortal(importContext, needCreateAccountList);
                if (!CollectionUtils.isEmpty(errorInfoList)) {
                    // Pulls the personId property from each ErrorInfo. These are the ids
                    // generatePersonDTO assigned, because generateUserInfo passes them as
                    // personId.
                    List<String> errorPersonIdList = Collections3.extractToList(errorInfoList, "personId");
                    removeErrorEntity(needInsertList, personOrganizationList, personLabelList, errorPersonIdList);
                    for (PortalUserAccountBatchAddResult.ErrorInfo errorInfo : errorInfoList) {
                        batchDetailInsertBatchParams.add(generateBatchDetail(importContext, errorInfo.getPersonName(), errorInfo.getErrorMsg(), 2));
                    }
                }
            }
            // One call writes persons, organization links and label links. If it throws, the outer
            // catch marks every remaining person failed and clears the list, so nothing counts as
            // a success.
            imgPersonManager.batchInsertWithTx(needInsertList, personOrganizationList, personLabelList);


            // Sync errors are only logged here. They do not undo the inserted rows or turn them
            // into failures.
            try {
                List<String> batchInsertPersonIds = needInsertList.parallelStream().map(ImgStorePerson::getId).collect(Collectors.toList());
                // A concurrent set is used because parallel stream threads add to it. It also
                // removes duplicate image ids returned for different persons, so each image is
                // handled once.
                Set<String> imageIdResultSet = Sets.newConcurrentHashSet();
                batchInsertPersonIds.parallelStream().forEach(personId ->
                        imageIdResultSet.addAll(cpImageStorePersonSynManager.addGroupPersonSynTask(personId)));

                if (Collections3.isNotEmpty(imageIdResultSet)) {
                    imageIdResultSet.parallelStream().forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
                }
            } catch (Exception e) {
                logger.error("person import group sync task exception", e);
            }
            // Success details are written only after the insert returned normally.
            for (ImgStorePerson storePerson : needInsertList) {
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, storePerson.getName(), "", 1));
            }
        } catch (Exception e) {
            logger.error("person import data insert exception", e);
            for (ImgStorePerson storePerson : needInsertList) {
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, storePerson.getName(), "数据插入异常", 2));
            }
            // Clearing the list makes the success count zero. The fail count then equals every
            // detail entry, including earlier row rejections.
            needInsertList.clear();
        }
        // A failure to store the details is only logged. The counters below are still updated.
        try {
            //批量导入详情数据插入
            imgPersonBatchDetailService.insertBatch(batchDetailInsertBatchParams);
        } catch (Exception e) {
            logger.error("---person import batch detail insert exception", e);
        }
        // Example: 10 rows, 2 rejected during parsing and 1 rejected by the portal give 2 + 1 + 7
        // = 10 details and 7 inserted persons. Success grows by 7 and fail by 3.
        importContext.getSuccessCount().getAndAdd(needInsertList.size());
        importContext.getFailCount().getAndAdd(batchDetailInsertBatchParams.size() - needInsertList.size());
    }

    /**
     * Sends one batch request tagged with the batch's business id. A non-success result is raised
     * as a ServiceException carrying its code and message. Otherwise the per-person error list is
     * returned, and the caller tolerates it being null or empty.
     */
    private List<PortalUserAccountBatchAddResult.ErrorInfo> addUserAccountUsePortal(BatchImportContext importContext,
                                                                                    List<ImgStorePerson> needCreateAccountList) throws ServiceException {
        PortalUserAccountBatchAddParam userAccountBatchAddParam = new PortalUserAccountBatchAddParam();
        userAccountBatchAddParam.setBusinessId(importContext.getBatchImport().getBusinessId());
        userAccountBatchAddParam.setUserInfos(generateUserInfo(needCreateAccountList));
        LansatecResult<PortalUserAccountBatchAddResult> batchAddResult = portalUserService.batchAdd(userAccountBatchAddParam);
        if (!batchAddResult.isSuccess()) {
            logger.error("call cwos add user account failed, result:[{}]", JSON.toJSONString(batchAddResult));
            throw new ServiceException(batchAddResult.getCode(), batchAddResult.getMessage());
        }
        return batchAddResult.getData().getErrorInfoList();
    }

    /**
     * 生成cwos用户信息
     */
    private List<PortalUserAccountBatchAddParam.UserInfo> generateUserInfo(List<ImgStorePerson> needInsertList) {
        // Builds one UserInfo per person. The generated person id goes in as personId,
        // sysAccountId as systemId, plus name, user name, contact details and person code.
        // corpAdmin and userLevel are the same fixed constants for every account.
        List<PortalUserAccountBatchAddParam.UserInfo> userInfoList = new ArrayList<>(needInsertList.size());
        for (ImgStorePerson imgStorePerson : needInsertList) {
            PortalUserAccountBatchAddParam.UserInfo userInfo = new PortalUserAccountBatchAddParam.UserInfo();
            userInfo.setPersonId(imgStorePerson.getId());
            userInfo.setSystemId(imgStorePerson.getSysAccountId());
            userInfo.setName(imgStorePerson.getName());
            userInfo.setUserName(imgStorePerson.getUserName());
            userInfo.setEmail(imgStorePerson.getEmail());
            userInfo.setPhone(imgStorePerson.getPhone());
            userInfo.setPersonCode(imgStorePerson.getPersonCode());
            userInfo.setCorpAdmin((short) 2);
            userInfo.setUserLevel((short) 3);
            userInfoList.add(userInfo);
        }
        return userInfoList;
    }

    /**
     * 如果创建cwos用户账号失败，则从三个list中删除
     *
     * @param needInsertList
     * @param personOrganizationList
     * @param personLabelList
     * @param errorPersonIdList
     */
    private void removeErrorEntity(List<ImgStorePerson> needInsertList,
                                   List<ImgStorePersonOrganization> personOrganizationList,
                                   List<ImgStorePersonLabel> personLabelList,
                                   List<String> errorPersonIdList) {
        // Persons are matched on their own id and link rows on personId. This keeps organization
        // and label links for an account-failed person out of the insert.
        needInsertList.removeIf(next -> errorPersonIdList.contains(next.getId()));
        personLabelList.removeIf(next -> errorPersonIdList.contains(next.getPersonId()));
        personOrganizationList.removeIf(next -> errorPersonIdList.contains(next.getPersonId()));
    }

    /**
     * AddImgPersonParam转换为ImgStorePerson
     *
     * @param importContext
     * @param batchDetailInsertBatchParams
     * @param personParamList
     * @param personOrganizationList
     * @param personLabelList
     */
    private void personParamsToEntity(BatchImportContext importContext,
                                      List<BatchDetailInsertBatchParam> batchDetailInsertBatchParams,
                                      List<AddImgPersonParam> personParamList,
                                      List<ImgStorePerson> needInsertList, List<ImgStorePersonOrganization> personOrganizationList,
                                      List<ImgStorePersonLabel> personLabelList, List<ImgStorePerson> needCreateAccoutList) {
        // Each parameter gets its own try, so one failure, such as an image registration error in
        // generatePersonDTO, records a failure and the loop goes on. A ServiceException keeps its
        // message as the remark, while other exceptions get a generic remark.
        for (AddImgPersonParam personParam : personParamList) {
            try {
                ImgStorePerson imgStorePerson = generatePersonDTO(importContext, personParam);
                needInsertList.add(imgStorePerson);
                // Only an explicit value of 1 requests an account; null or any other value does
                // not.
                if (personParam.getCreateSysAccount() != null && personParam.getCreateSysAccount() == 1) {
                    needCreateAccoutList.add(imgStorePerson);
                }
                if (!CollectionUtils.isEmpty(personParam.getOrganizationIds())) {
                    personOrganizationList.addAll(generatePersonOrganizations(imgStorePerson.getId(), personParam.getOrganizationIds(), importContext));
                }
                if (!CollectionUtils.isEmpty(personParam.getLabelIds())) {
                    personLabelList.addAll(generatePersonLabels(imgStorePerson.getId(), personParam.getLabelIds(), importContext));
                }
            } catch (ServiceException e) {
                logger.warn("package person data exception:{}", e.getMessage());
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, personParam.getName(), e.getMessage(), 2));
            } catch (Exception e) {
                logger.error("package person data exception:{}", e.getMessage());
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, personParam.getName(), "人员数据封装异常", 2));
            }
        }
    }

    /**
     * 字符串转换成AddImgPersonParam集合
     *
     * @param batchRecordList
     * @param filePath
     * @param importContext
     * @param batchDetailInsertBatchParams
     * @return
     */
    private List<AddImgPersonParam> generatePersonParams(List<List<String>> batchRecordList, String filePath,
                                                         BatchImportContext importContext,
                                                         List<BatchDetailInsertBatchParam> batchDetailInsertBatchParams) {
        List<AddImgPersonParam> personParamList = new ArrayList<>(batchRecordList.size());
        AddImgPersonParam addPersonParam = null;
        // A fresh param per row, so a half-filled param from a failed row is never reused. The
        // row's first cell, record.get(0), is used as the person name in failure details.
        for (List<String> record : batchRecordList) {
            addPersonParam = new AddImgPersonParam();
            try {
                checkRecordAndFillParam(record, importContext, filePath, addPersonParam);
                logger.info("addPersonParam after properties handle :[{}]", JSON.toJSONString(addPersonParam));
                personParamList.add(addPersonParam);
            } catch (ImageStoreException | ServiceException e) {
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, record.get(0), e.getMessage(), 2));
            } catch (Exception e) {
                logger.error("Batch import person,checkRecordAndFillParam exception:{}", e.getMessage());
                batchDetailInsertBatchParams.add(generateBatchDetail(importContext, record.get(0), "未知错误", 2));
            }
        }
        return personParamList;
    }

    /**
     * 转换人员所属标签集合
     *
     * @param personId
     * @param labelIds
     * @param importContext
     * @return
     */
    private Collection<? extends ImgStorePersonLabel> generatePersonLabels(String personId, List<String> labelIds,
                                                                           BatchImportContext importContext) {
        // Each label id becomes one link row with a fresh UUID, the batch creator and the current
        // time. Repeated ids yield repeated rows, since nothing removes duplicates here.
        List<ImgStorePersonLabel> personLabels = new ArrayList<>(labelIds.size());
        for (String labelId : labelIds) {
            ImgStorePersonLabel imgStorePersonLabel = new ImgStorePersonLabel();
            imgStorePersonLabel.setCreateTime(System.currentTimeMillis());
            imgStorePersonLabel.setCreateUserId(importContext.getBatchImport().getCreateUserId());
            imgStorePersonLabel.setLabelId(labelId);
            imgStorePersonLabel.setPersonId(personId);
            imgStorePersonLabel.setId(LansatecDateUtils.getUUID());
            personLabels.add(imgStorePersonLabel);
        }
        return personLabels;
    }

    /**
     * 转换人员所属组织集合
     *
     * @param personId
     * @param organizationIds
     * @param importContext
     * @return
     */
    private Collection<? extends ImgStorePersonOrganization> generatePersonOrganizations(String personId, List<String> organizationIds,
                                                                                        BatchImportContext importContext) {
        // Same scheme as the label links: one row per organization id, with a new UUID, the batch
        // creator and the current time.
        List<ImgStorePersonOrganization> personOrganizations = new ArrayList<>(organizationIds.size());
        for (String orgId : organizationIds) {
            ImgStorePersonOrganization imgStorePersonOrganization = new ImgStorePersonOrganization();
            imgStorePersonOrganization.setCreateTime(System.currentTimeMillis());
            imgStorePersonOrganization.setCreateUserId(importContext.getBatchImport().getCreateUserId());
            imgStorePersonOrganization.setPersonId(personId);
            imgStorePersonOrganization.setOrgId(orgId);
            imgStorePersonOrganization.setId(LansatecDateUtils.getUUID());
            personOrganizations.add(imgStorePersonOrganization);
        }
        return personOrganizations;
    }

    /**
     * 参数转换
     *
     * @param importContext
     * @param personParam
     * @return
     */
    private ImgStorePerson generatePersonDTO(BatchImportContext importContext, AddImgPersonParam personParam) throws ServiceException {
        // Matching properties are copied first, then the id is replaced with a new uuidSerial
        // value. That id links the person to its link rows, portal account and sync tasks.
        ImgStorePerson personDto = new ImgStorePerson();
        BeanCopyUtils.copyProperties(personParam, personDto);
        personDto.setId(uuidSerial.uuid());
        // The compare picture is registered through imgPersonManager, and the returned image id is
        // stored. Any exception propagates to personParamsToEntity, which records the person as
        // failed.
        if (!StringUtils.isEmpty(personParam.getComparePicture())) {
            personDto.setImageId(imgPersonManager.addAgImage(personParam.getComparePicture(), getLansatecContext()));
        }
        personDto.setComparePicture(personParam.getComparePicture());
        personDto.setBusinessId(importContext.getBatchImport().getBusinessId());
        personDto.setCreateUserId(importContext.getBatchImport().getCreateUserId());
        // Fixed defaults for every imported person: not deleted, status 0, source PAGE, with the
        // batch creator as both creator and last updater.
        personDto.setIsDel(DelStatusEnum.NORAML.getCode());
        personDto.setStatus((short) 0);
        personDto.setCreateTime(System.currentTimeMillis());
        personDto.setLastUpdateTime(System.currentTimeMillis());
        personDto.setLastUpdateUserId(importContext.getBatchImport().getCreateUserId());
        // A missing createSysAccount is stored as 0.
        personDto.setCreateSysAccount(personParam.getCreateSysAccount() == null ? (short) 0 : personParam.getCreateSysAccount().shortValue());
        personDto.setSysAccountId(personParam.getSysAccountId());
        personDto.setSource(CpPersonSourceEnum.PAGE.getCode());
        personDto.setIcCardNo(personParam.getIcCardNo());
        personDto.setIcCardType(personParam.getIcCardType());
        personDto.setWelcome(personParam.getWelcome());
        personDto.setReserveInfo(personParam.getReserveInfo());
        return personDto;
    }

    /**
     * 校验人员额外属性值
     *
     * @param record
     * @param importContext
     * @param filePath
     * @param addPersonParam
     * @throws ImageStoreException
     */
    private void checkRecordAndFillParam(List<String> record, BatchImportContext importContext, String filePath,
                                         AddImgPersonParam addPersonParam) throws ImageStoreException, ServiceException {

        // Lookups prepared on the shared context: property definitions by name, column index to
        // property name, and organization, label and zone objects by display name.
        Map<String, ImgStorePersonProperties> namePropertiesMap = importContext.getNameCodeMap();
        Map<Integer, String> indexNameMap = importContext.getNameIndexMap();
        Map<String, Organization> orgNameMap = importContext.getOrgNameMap();
        Map<String, Label> labelNameMap = importContext.getLabelNameMap();
        Map<String, ZoneResult> zoneMap = importContext.getZoneMap();
        // With fewer than 12 property definitions, every row is rejected before any cell is read.
        if (namePropertiesMap.size() < 12) {
            throw new ImageStoreException("53014029", "人员属性未设置");
        }
        // Cells are walked by column index. A cell whose column has no mapped name, or whose name
        // has no property definition, is ignored.
        for (int i = 0; i < record.size(); i++) {
            String value = record.get(i);
            String name = indexNameMap.get(i);
            ImgStorePersonProperties properties = namePropertiesMap.get(name);

            if (properties != null) {
                //是否必填项
                try {
                    // The required check also runs for empty cells. Its error is replaced by a
                    // message built from the property name.
                    checkField(properties, value);
                } catch (ImageStoreException e) {
                    logger.warn("当前属性值缺失{}", JSONObject.toJSONString(record));
                    throw new ImageStoreException("53014017", properties.getName() + "没有有效值");
                }

                // Empty cells skip both the format checks and filling, so the param field keeps
                // its default.
                if (!StringUtils.isEmpty(value)) {
                    // The format checks run before routing. A phone or email cell is checked here
                    // and then still filled by the generic branch at the end of the chain.
                    if ("personCode".equals(properties.getCode())) {
                        Pattern pattern = Pattern.compile(NO_CHINESE_REGEXP);
                        Matcher matcher = pattern.matcher(value);
                        if (!matcher.matches()) {
                            logger.warn("文件内工号格式不正确，name:[{}], value:[{}]", properties.getName(), value);
                            //文件内工号格式不正确
                            throw new ImageStoreException("53014001",String.format("%s[%s]文件内工号格式不正确", properties.getName(), value));
                        }
                    }
                    if ("userName".equals(properties.getCode())) {
                        Pattern pattern = Pattern.compile(NO_CHINESE_REGEXP);
                        Matcher matcher = pattern.matcher(value);
                        if (!matcher.matches()) {
                            logger.warn("文件内用户名格式不正确，name:[{}], value:[{}]", properties.getName(), value);
                            //文件内用户名格式不正确
                            throw new ImageStoreException("53014003",String.format("%s[%s]文件内用户名格式不正确", properties.getName(), value));
                        }
                    }
                    if ("phone".equals(properties.getCode())) {
                        Pattern pattern = Pattern.compile(PHONE_REGEXP);
                        Matcher matcher = pattern.matcher(value);
                        if (!matcher.matches()) {
                            logger.warn("文件内手机号格式不正确，name:[{}], value:[{}]", properties.getName(), value);
                            throw new ImageStoreException("53014017",String.format("%s[%s]文件内手机号格式不正确", properties.getName(), value));
                        }
                    }
                    if ("email".equals(properties.getCode())) {
                        Pattern pattern = Pattern.compile(EMAIL_REGEXP);
                        Matcher matcher = pattern.matcher(value);
                        if (!matcher.matches()) {
                            logger.warn("文件内邮箱格式不正确，name:[{}], value:[{}]", properties.getName(), value);
                            throw new ImageStoreException("53014017",String.format("%s[%s]文件内邮箱格式不正确", properties.getName(), value));
                        }
                    }
                    // Routing by property code. Only codes not handled by a dedicated branch reach
                    // handlerPropertyTypeAndFillParam.
                    if (floorName.equals(properties.getCode())) {
                        addPersonParam.setDefaultFloor(handlerZoneName(value, zoneMap));
                    } else if (floorNames.equals(properties.getCode())) {
                        addPersonParam.setChooseFloor(handlerZoneName(value, zoneMap));
                    } else if (ORG_NAME.equals(properties.getCode())) {
                        //所属组织
                        addPersonParam.setOrganizationIds(handlerOrgName(value, orgNameMap));
                    } else if (LABEL_NAME.equals(properties.getCode())) {
                        //所属标签
                        addPersonParam.setLabelIds(handlerLabelName(value, labelNameMap));
                    } else if ("sysAccountId".equals(properties.getCode())) {
                        // Empty values were already skipped, so a blank value here means
                        // whitespace only. That value means no account; any other value requests
                        // an account under that id.
                        if (StringUtils.isBlank(value)) {
                            addPersonParam.setCreateSysAccount((short) 0);
                            addPersonParam.setSysAccountId(null);
                        } else {
                            addPersonParam.setCreateSysAccount((short) 1);
                            addPersonParam.setSysAccountId(value);
                        }
                    } else {
                        //COMPARE_PIC图片路径   根据code判断并将拥有的属性值转换
                        handlerPropertyTypeAndFillParam(properties, value, filePath, addPersonParam, importContext);
                    }
                }
            }
        }

        //当组织和标签都未选择时抛出错误
        if(CollectionUtils.isEmpty(addPersonParam.getLabelIds()) && CollectionUtils.isEmpty(addPersonParam.getOrganizationIds())){
            // Unknown organization and label names are dropped silently during lookup. A row
            // naming only unknown ones therefore ends up rejected here.
            logger.warn("组织/标签至少二选一");
            throw new ImageStoreException("53014020", "组织/标签至少二选一");
        }
    }

    /**
     * 根据文件内楼层名称获取id （多个楼层逗号隔开）
     *
     * @param value
     * @return
     */
    private String handlerZoneName(String value, Map<String, ZoneResult> zoneMap) {
        // Example: "F1, F2,X", with F1 mapped to id a and F2 to id b, loses its whitespace, splits
        // on commas and gives "a,b". Unknown names are skipped, and the result is empty if none
        // match.
        String floorId = "";
        if (!StringUtils.isEmpty(value)) {
            value = value.replaceAll("\\s+", "");
            String[] floorArrs = value.split(",");
            for (String floor : floorArrs) {
                if (zoneMap.containsKey(floor)) {
                    if (StringUtils.isNotEmpty(floorId)) {
                        floorId = floorId + ",";
                    }
                    floorId = floorId + zoneMap.get(floor).getId();
                }
            }
        }
        return floorId;
    }

    /**
     * 根据文件内组织名称获取组织id
     *
     * @param value
     * @return
     */
    private List<String> handlerOrgName(String value, Map<String, Organization> orgNameMap) {
        // Names are split on semicolons after all whitespace is removed, so a map key with an
        // inner space can never match. Unknown names are skipped without error.
        List<String> orgIds = new ArrayList<String>();
        if (!StringUtils.isEmpty(value)) {
            value = value.replaceAll("\\s+", "");
            String[] orgNameArr = value.split(";");
            for (String orgName : orgNameArr) {
                if (orgNameMap.containsKey(orgName)) {
                    orgIds.add(orgNameMap.get(orgName).getId());
                }
            }
        }
        return orgIds;
    }

    /**
     * 根据文件内标签名称获取标签id
     *
     * @param value
     * @return
     */
    private List<String> handlerLabelName(String value, Map<String, Label> labelNameMap) {
        // Follows the same rules as handlerOrgName: semicolon-separated, whitespace removed,
        // unknown names dropped, repeated names kept as repeated ids.
        List<String> labelIds = new ArrayList<String>();
        if (!StringUtils.isEmpty(value)) {
            value = value.replaceAll("\\s+", "");
            String[] labelNameArr = value.split(";");
            for (String labelName : labelNameArr) {
                if (labelNameMap.containsKey(labelName)) {
                    labelIds.add(labelNameMap.get(labelName).getId());
                }
            }
        }
        return labelIds;
    }

    /**
     * 根据不同类型转换属性值
     *
     * @param properties
     * @param value
     * @param filePath
     * @param addPersonParam
     * @param context
     * @throws ImageStoreException
     */
    private void handlerPropertyTypeAndFillParam(ImgStorePersonProperties properties, String value, String filePath,
                                                 AddImgPersonParam addPersonParam,
                                                 BatchImportContext context) throws ImageStoreException, ServiceException {
        // Property type picks the conversion. Types 1 and 2 store the raw string, 3 parses a date,
        // and 4 uploads an image; any other type falls through to the final throw.
        switch (properties.getType()) {
            case 1:
            case 2:
                //普通文本框 下拉框
                populateBeanValue(properties, value, addPersonParam);
                return;
            case 3:
                //日期框
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = null;
                try {
                    date = simpleDateFormat.parse(value);
                } catch (ParseException e) {
                    logger.warn("当前时间格式不合法", e);
                    throw new ImageStoreException("53014017", properties.getName() + "格式不合法");
                }
                populateBeanValue(properties, date.getTime(), addPersonParam);
                return;
            case 4:
                //图片类型
                long copyImageTimeStart = System.currentTimeMillis();
                // Resolves the cell value against the import folder. Both paths are normalized,
                // and anything that resolves outside the folder, such as ../x.jpg, is rejected.
                String fullPath = filePath + File.separator + value;
                Path basePath = Paths.get(filePath).toAbsolutePath().normalize();
                Path imagePath = Paths.get(fullPath).toAbsolutePath().normalize();
                if (!imagePath.startsWith(basePath)) {
                    throw new ImageStoreException("53014017", properties.getName() + "不存在/无效");
                }
                try {
                    // Reads the whole file into memory. A missing or unreadable file raises
                    // IOException, which becomes the same not-found error.
                    MultipartFile multipartFile = personFileService.buildMultipartFile(value, Files.readAllBytes(imagePath));
                    LansatecResult<String> result = null;

                    // The compare picture goes through the compressing upload; other image
                    // properties use the plain upload.
                    if (COMPARE_PICTURE_NAME.equalsIgnoreCase(properties.getCode())) {
                        result = personFileService.uploadCompressImage2(multipartFile);
                    } else {
                        result = personFileService.uploadImage(multipartFile);
                    }
                    if (!result.isSuccess()) {
                        throw new ImageStoreException(result.getCode(), result.getMessage());
                    }
                    // Only successful uploads add their elapsed time to the context's shared
                    // image-copy total.
                    context.getImageCopyTime().getAndAdd(System.currentTimeMillis() - copyImageTimeStart);
                    // Null data becomes an empty string, which populateBeanValue then turns into
                    // null.
                    String relativePath = null != result.getData()? result.getData() : "";
                    populateBeanValue(properties, relativePath, addPersonParam);
                    return;
                } catch (IOException e) {
                    throw new ImageStoreException("53014017", properties.getName() + "不存在/无效");
                }
        }
        // Reached only when no case above returned.
        logger.warn("当前属性类型不合法");
        throw new ImageStoreException("53014017", "当前属性类型不合法");
    }


    /**
     * 生成详情返回值
     *
     * @param importContext
     * @param personName
     * @param remark
     * @param status
     * @return
     */
    private BatchDetailInsertBatchParam generateBatchDetail(BatchImportContext importContext, String personName,
                                                            String remark, int status) {
        // Status 1 marks an inserted person and 2 a failure, as used by the callers. The timestamp
        // is the batch's creation time, so every detail in a batch shares it.
        BatchDetailInsertBatchParam batchDetail = new BatchDetailInsertBatchParam();
        batchDetail.setId(LansatecDateUtils.getUUID());
        batchDetail.setBatchId(importContext.getBatchImport().getId());
        batchDetail.setFileName(importContext.getBatchImport().getFileName());
        batchDetail.setCreateTime(importContext.getBatchImport().getCreateTime());
        batchDetail.setCreateUserId(importContext.getBatchImport().getCreateUserId());
        batchDetail.setPersonName(personName);
        batchDetail.setRemark(remark);
        batchDetail.setStatus(status);
        return batchDetail;
    }

    /**
     * 校验人员必填属性
     *
     * @param properties
     * @param cellValue
     * @param <T>
     * @throws ImageStoreException
     */
    private <T> void checkField(ImgStorePersonProperties properties, String cellValue) throws ImageStoreException {
        // A null hasRequired counts as optional, and only 1 means required. The reminder text
        // thrown here is replaced by the caller's own message.
        short required = properties.getHasRequired() == null ? (short) 0 : properties.getHasRequired().shortValue();
        if (required == 1 && StringUtils.isEmpty(cellValue)) {
            throw new ImageStoreException("53014017", properties.getReminder());
        }
    }

    /**
     * 转换参数
     *
     * @param properties
     * @param source
     * @param target
     * @param <S>
     * @param <T>
     * @throws ImageStoreException
     */
    private <S, T> void populateBeanValue(ImgStorePersonProperties properties, S source, T target) throws ImageStoreException {
        // The property code must equal a field name on the target class; Spring's findField also
        // searches superclasses. No such field gives a localized error.
        String fieldName = properties.getCode();
        Field targetField = ReflectionUtils.findField(target.getClass(), fieldName);
        if (targetField == null) {
            throw new ImageStoreException("53014016", messageSource.getMessage("53014016", null, LocaleContextHolder.getLocale()));
        }
        targetField.setAccessible(true);
        if ("createSysAccount".equals(fieldName)) { // 是否同步cwos
            // The value is parsed into a Short from its string form. Non-numeric text throws
            // NumberFormatException, which generatePersonParams records under its generic remark.
            ReflectionUtils.setField(targetField, target, Short.valueOf(String.valueOf(source)));
        } else {

            // An empty string becomes null. A null source stays null, because String.valueOf on it
            // is not empty.
            if (StringUtils.isEmpty(String.valueOf(source))) {
                source = null;
            }

            // Codes listed as custom properties are always stored as text. For example, a parsed
            // date's Long is stored as its decimal digits.
            if (ImageStoreConstants.getCustProperties().contains(properties.getCode())) {
                ReflectionUtils.setField(targetField, target, String.valueOf(source));
            } else {
                // Other fields receive the value unchanged, so their type must accept it: a String
                // for types 1, 2 and 4, a Long for type 3. A mismatch makes setField throw.
                ReflectionUtils.setField(targetField, target, source);
            }

        }
    }

    /**
     * Creates one batch record with fixed status, type and operation values. The batch number is
     * the current time down to milliseconds, and the business id falls back to the caller's
     * company. The file name is the text after the last separator, or the whole path if there is
     * none; no inserted row gives a localized failure.
     */
    public LansatecResult<Boolean> insert(BatchImportParam param, LansatecCallContext context) throws ServiceException {
        BatchImport batchImport = new BatchImport();
        batchImport.setBatchNo(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        batchImport.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        batchImport.setId(LansatecDateUtils.getUUID());
        batchImport.setCreateTime(System.currentTimeMillis());
        batchImport.setCreateUserId(context.getUser().getCaller());
        batchImport.setStatus(1);
        batchImport.setType(2);
        batchImport.setOperation("1");
        batchImport.setFilePath(param.getFilePath());
        batchImport.setFileName(param.getFilePath().substring(param.getFilePath().lastIndexOf(File.separator) + 1));
        batchImport.setLoginName(context.getUser().getCallerName());
        int count = personBatchImportMapper.insert(batchImport);
        if (count < 1) {
            return LansatecResult.fail("53014035", messageSource.getMessage("53014035", null, LocaleContextHolder.getLocale()));
        }
        return LansatecResult.success(true);
    }

    /**
     * PageHelper.startPage applies to the next query on the same thread. So it must come directly
     * before the mapper call, and the cast to Page depends on that. Any error is logged and
     * wrapped in a ServiceException.
     */
    public LansatecResult<LansatecPageAble<BatchImportQueryResult>> page(BatchImportQueryParam param, LansatecPageInfo page,
                                                                           LansatecCallContext context) throws ServiceException {
        // Filter fields are copied from the query param, then the business id falls back to the
        // caller's company when empty.
        BatchImport batchImportQuery = BeanCopyUtils.copyProperties(param, new BatchImport());
        batchImportQuery.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        LansatecPageAble<BatchImport> pageAble = null;
        try {
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            Page<BatchImport> result = (Page<BatchImport>) personBatchImportMapper.page(batchImportQuery);
            pageAble = new LansatecPageAble<>(result.getResult(), page, result.getTotal());
        } catch (Exception e) {
            logger.error("分页查询批量导入记录列表信息失败，原因：", e);
            throw new ServiceException(e);
        }
        // Rows are copied into the result type, and the total from the Page is carried over so
        // paging stays correct.
        List<BatchImportQueryResult> result = BeanCopyUtils.copy(pageAble.getDatas(), BatchImportQueryResult.class);
        return LansatecResult.success(new LansatecPageAble<>(result, page, pageAble.getTotalRows()));
    }
}
