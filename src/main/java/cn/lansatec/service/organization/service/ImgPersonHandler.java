/*
 * Writes image-store person records inside database transactions: it adds a person (face-quality
 * check, optional portal account, organization, label, zone and vehicle links), edits a person,
 * marks people deleted, and approves audit requests in bulk. Most write methods end by creating
 * group sync tasks through the sync manager and return the image store ids those tasks target.
 * Per-business property rows loaded from the properties mapper drive validation: checkParam
 * enforces required fields and populateBean copies custom fields, both matching fields by name
 * through reflection. Separate check methods reject a person code, user name, phone, email or
 * ID-card value that an active record already holds. Face pictures are registered with and removed
 * from the aggregate image service so that the stored imageId follows the compare picture.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.account.account.service.AcAccountService;
import cn.lansatec.client.account.account.service.AcBusinessService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.param.AgImageKeyParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.aggregate.group.service.AgImageService;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.CertPropertyEnum;
import cn.lansatec.client.organization.common.enums.CpPersonAuditEnum;
import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.common.exception.ImageStoreException;
import cn.lansatec.client.organization.param.AddVehiclePersonParam;
import cn.lansatec.client.organization.personaudit.param.AddPersonAuditParam;
import cn.lansatec.client.organization.personimg.param.AddImgPersonParam;
import cn.lansatec.client.organization.personimg.param.EditImgPersonParam;
import cn.lansatec.client.organization.personimg.param.QueryImgPersonParam;
import cn.lansatec.client.organization.service.PersonZoneRefService;
import cn.lansatec.client.organization.service.PictureRevisionService;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.client.organization.service.store.service.PersonRegistryService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.component.client.resource.ext.user.param.PortalUserAccountBatchAddParam;
import cn.lansatec.component.client.resource.ext.user.result.PortalUserAccountBatchAddResult;
import cn.lansatec.component.client.resource.ext.user.service.PortalUserService;
import cn.lansatec.data.organization.dto.DelPersonLabelDTO;
import cn.lansatec.data.organization.dto.DelPersonOrgDTO;
import cn.lansatec.data.organization.dto.GroupPersonSynData;
import cn.lansatec.data.organization.dto.ImgStorePersonDeleteDto;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonAudit;
import cn.lansatec.data.organization.entity.ImgStorePersonAuditApply;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonAuditMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.JsonUtils;
import cn.lansatec.service.organization.service.feign.VehicleFeignClient;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Spring-managed service; logger and getMessage are inherited from AbstractImagStoreService, since
 * neither is declared here.
 */
@Service
public class ImgPersonHandler extends AbstractImagStoreService {
    /**
     * Minimum face-quality score read from the imageQualityScore property; addTransactional
     * rejects a compare picture whose extracted score is lower than this value.
     */
    @Value("${imageQualityScore}")
    private Double imgQualityScore;

    @Autowired
    private ImgStorePersonMapper imgStorePersonMapper;

    @Autowired
    private ImgStorePersonPropertiesMapper propertiesMapper;

    @Autowired
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;

    @Autowired
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    @Autowired
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;

    @Autowired
    private ImgStoreLabelMapper imgStoreLabelMapper;

    @Autowired
    private ImgPersonManager imgPersonManager;

    @Autowired
    private ImgStorePersonAuditMapper imgStorePersonAuditMapper;

    /**
     * Creates the pending group sync tasks; the add and edit methods return the image store id
     * list that this manager gives back.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    @Resource
    private CpImageStorePersonManager cpImageStorePersonManager;

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private CpImageStoreToolService cpImageStoreToolService;

    @Autowired
    private AgImageService agImageService;

    @Autowired
    private PortalUserService portalUserService;

    @Autowired
    private PersonRegistryService personRegistryService;

    @Autowired
    private AcBusinessService acBusinessService;

    @Autowired
    private AcAccountService acAccountService;

    @Autowired
    private UUIDSerial uuidSerial;

    @Autowired
    private PersonZoneRefService personZoneRefService;

    @Resource
    private PictureRevisionService pictureRevisionService;

    @Resource
    private VehicleFeignClient vehicleFeignClient;


    /**
     * Adds one person under the given id and returns the image store ids that need syncing. Every
     * database write here runs in one transaction and rolls back on any exception. Validation runs
     * first (account id, label or organization, picture quality, property rules), so a rejected
     * request writes nothing. The portal account, the aggregate image and the vehicle binding are
     * remote calls that the database rollback does not cover.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> addTransactional(AddImgPersonParam param, LansatecCallContext context, String personId) throws ImageStoreException, ServiceException {
        // The business comes from the request when it is non-empty; otherwise the caller's company
        // is used. For example, a null or empty businessId yields
        // context.getCompany().getCompanyId().
        final String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();

        ImgStorePerson personDto = new ImgStorePerson();

        // Only a createSysAccount value of exactly 1 asks for an account. A null value, 0 or any
        // other number all leave syncAccount false.
        boolean syncAccount = param.getCreateSysAccount() != null && param.getCreateSysAccount() == 1;
        //校验开通系统账号
        if (syncAccount && StringUtils.isBlank(param.getSysAccountId())) {
            // An account is requested but no system account id is given, so the call fails with
            // code 53014027 before anything is written.
            String errorMessage = messageSource.getMessage("53014027", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014027", errorMessage);
        }

        if (CollectionUtils.isEmpty(param.getLabelIds()) && CollectionUtils.isEmpty(param.getOrganizationIds())) {
            // A person needs at least one label or one organization. When both lists are null or
            // empty the call fails with 53014020.
            String errorMessage = messageSource.getMessage("53014020", null, LocaleContextHolder.getLocale());
            throw new ServiceException("53014020", errorMessage);
        }

        // 照片质量分校验
        if (!StringUtils.isEmpty(param.getComparePicture())) {
            // The compare picture is scored by feature extraction before it is accepted. With no
            // compare picture this check is skipped completely.
            AgFeatureExtractParam featureExtractParam = new AgFeatureExtractParam();
            featureExtractParam.setImageUrl(param.getComparePicture());
            LansatecResult<AgFeatureExtractResult> result = cpImageStoreToolService.extractFeature(featureExtractParam);
            logger.info("scoreResult：{}", JSONObject.toJSONString(result));
            // A successful call with null data skips the score comparison, so the picture is
            // accepted.
            if (result.isSuccess()) {
                AgFeatureExtractResult featureExtractResult = result.getData();
                if (featureExtractResult != null) {
                    Double score = featureExtractResult.getScore();
                    logger.info("score：{}", score);
                    // The stored picture must score at least the configured minimum. With a
                    // minimum of 80 and a score of 75.5, the call fails with 53003820 and a
                    // message quoting both numbers; a score of exactly 80 passes.
                    if (imgQualityScore > score) {
                        String errorMessage = "系统要求识别质量分>=" + imgQualityScore + "," + "当前识别质量分:" + score + ",请重新上传。";
                        throw new ServiceException("53003820", errorMessage);
                    }
                }
            } else {
                // A failed extraction call is rethrown with the remote code and message unchanged.
                throw new ServiceException(result.getCode(), result.getMessage());
            }
        }

        // Loads every property rule row configured for this business; each row names a field of
        // the request by its code.
        ImgStorePersonProperties properties = new ImgStorePersonProperties();
        properties.setBusinessId(businessId);
        List<ImgStorePersonProperties> personProperties = propertiesMapper.select(properties);
        // Fails with 53014018 when the business has no rule rows or fewer than ten.
        checkPersonProperties(personProperties);
        // For each rule, checkParam first rejects a missing required value, and populateBean then
        // copies the value to the entity when the field is a custom property. The first failing
        // rule stops the add.
        for (ImgStorePersonProperties property : personProperties) {
            checkParam(property, param);
            populateBean(property, param, personDto);
        }

        // The portal account is created before the person row is inserted, using the pre-generated
        // personId. If creation fails, the exception aborts the add.
        if (syncAccount) {
            addAccount(param, businessId, personId);
        } else {
            // Without an account, the flag is forced to 0 and any account id supplied is dropped,
            // so the stored record never claims an account.
            param.setCreateSysAccount((short) 0);
            param.setSysAccountId(null);
        }

        // 人员信息设置
        BeanCopyUtils.copyProperties(param, context, personDto);

        // These explicit setters run after the bean copy, so for each field they set, they take
        // precedence over whatever the copy wrote.
        personDto.setId(personId);
        if (!StringUtils.isEmpty(param.getComparePicture())) {
            // addAgImage registers the compare picture and returns its image id. When there is no
            // compare picture, imageId stays unset.
            personDto.setImageId(imgPersonManager.addAgImage(param.getComparePicture(), context));
        }
        personDto.setShowPicture(param.getShowPicture());
        personDto.setComparePicture(param.getComparePicture());
        personDto.setBusinessId(businessId);
        String caller = context.getUser().getCaller();
        // A single timestamp is used for both create time and last-update time, so a new record
        // shows the two as equal.
        final long time = System.currentTimeMillis();
        personDto.setCreateUserId(caller);
        personDto.setIsDel(DelStatusEnum.NORAML.getCode());
        personDto.setStatus((short) 0);
        personDto.setCreateTime(time);
        personDto.setLastUpdateTime(time);
        personDto.setLastUpdateUserId(caller);
        // A null flag is stored as 0. After the account branch above, the value is only 0 or the
        // caller's non-null value.
        personDto.setCreateSysAccount(param.getCreateSysAccount() == null ? (short) 0 : param.getCreateSysAccount());
        // A request without a source is recorded as coming from the page.
        personDto.setSource(param.getSource() != null ? param.getSource() : CpPersonSourceEnum.PAGE.getCode());
        personDto.setReserveInfo(param.getReserveInfo());
        personDto.setWelcome(param.getWelcome());
        personDto.setExpiryBeginDate(param.getExpiryBeginDate());
        personDto.setExpiryEndDate(param.getExpiryEndDate());
        personDto.setIcCardNo(param.getIcCardNo());
        personDto.setIcCardType(param.getIcCardType());
        personDto.setDefaultFloor(param.getDefaultFloor());
        personDto.setChooseFloor(param.getChooseFloor());
        //写入数据库
        imgStorePersonMapper.insert(personDto);
        // 人员与组织关系
        List<String> organizationIds = param.getOrganizationIds();
        // One relation row is built per organization id, each with its own generated id and create
        // time. Duplicate ids in the list produce duplicate rows, and an empty list inserts none.
        if (!CollectionUtil.isEmpty(organizationIds)) {
            List<ImgStorePersonOrganization> list = new ArrayList<>(organizationIds.size());
            ImgStorePersonOrganization imgStorePersonOrganization;
            for (String orgId : organizationIds) {
                imgStorePersonOrganization = new ImgStorePersonOrganization();
                imgStorePersonOrganization.setCreateTime(System.currentTimeMillis());
                imgStorePersonOrganization.setCreateUserId(caller);
                imgStorePersonOrganization.setPersonId(personId);
                imgStorePersonOrganization.setOrgId(orgId);
                imgStorePersonOrganization.setId(LansatecDateUtils.getUUID());
                list.add(imgStorePersonOrganization);
            }
            imgStorePersonOrganizationMapper.insertBatch(list);
        }

        // 人员与标签关系
        List<String> labelIds = param.getLabelIds();
        // Label links are built the same way as organization links: one row per label id, inserted
        // as one batch.
        if (!CollectionUtil.isEmpty(labelIds)) {
            List<ImgStorePersonLabel> list = new ArrayList<>(labelIds.size());
            ImgStorePersonLabel imgStorePersonLabel;
            for (String labelId : labelIds) {
                imgStorePersonLabel = new ImgStorePersonLabel();
                imgStorePersonLabel.setCreateTime(System.currentTimeMillis());
                imgStorePersonLabel.setCreateUserId(caller);
                imgStorePersonLabel.setLabelId(labelId);
                imgStorePersonLabel.setPersonId(personId);
                imgStorePersonLabel.setId(LansatecDateUtils.getUUID());
                list.add(imgStorePersonLabel);
            }
            imgStorePersonLabelMapper.insertBatch(list);
        }

        //分区信息
        List<String> zoneList = param.getZoneList();
        // Zone links are written only when zones are given; personZoneRefService receives the
        // person id and the creator.
        if (!CollectionUtils.isEmpty(zoneList)) {
            personZoneRefService.add(personDto.getId(), zoneList, personDto.getCreateUserId());
        }

        //绑定人员车辆关系
        bindPersonVehicle(personDto.getId(), param.getVehicleList());

        // The sync task is created last, inside the same transaction, so its records roll back
        // along with the person if a remote step throws.
        return cpImageStorePersonSynManager.addGroupPersonSynTask(personId);
    }

    /**
     * 绑定人员车辆信息
     *
     * @param personId
     * @param vehicleList
     * @throws ServiceException
     */
    private void bindPersonVehicle(String personId, List<String> vehicleList) throws ServiceException {
        // Nothing is sent when the person id is blank or the vehicle list is null or empty, so
        // existing bindings are left as they are.
        if (!StringUtils.isBlank(personId) && !CollectionUtils.isEmpty(vehicleList)) {
            AddVehiclePersonParam addVehiclePersonParam = new AddVehiclePersonParam();
            addVehiclePersonParam.setPersonId(personId);
            addVehiclePersonParam.setVehicleList(vehicleList);
            LansatecResult<Boolean> result = vehicleFeignClient.setVehiclePerson(addVehiclePersonParam);
            // A null response, null data or false data all count as failure. Each one throws
            // 50001, which rolls back the enclosing transaction.
            if (result == null || result.getData() == null || !result.getData()) {
                logger.error("人员绑定车辆关系失败");
                throw new ServiceException("50001", "人员绑定车辆关系失败");
            }
        }

    }


    /**
     * Variant of addTransactional for callers that already hold the entity, business id, user id
     * and account decision. It skips the account-id, label-or-organization and picture-quality
     * checks, and writes no zone or vehicle links. The property rules, the insert, the
     * organization and label links, and the sync task are the same.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> addExtTransactional(AddImgPersonParam param, ImgStorePerson personDto, LansatecCallContext context, String businessId, String userId, boolean syncAccount, String personId) throws ImageStoreException, ServiceException {

        ImgStorePersonProperties properties = new ImgStorePersonProperties();
        properties.setBusinessId(businessId);
        List<ImgStorePersonProperties> personProperties = propertiesMapper.select(properties);
        // Requires at least ten property rule rows for the business, as addTransactional does;
        // fewer fails with 53014018.
        checkPersonProperties(personProperties);
        for (ImgStorePersonProperties property : personProperties) {
            checkParam(property, param);
            populateBean(property, param, personDto);
        }


        // syncAccount is decided by the caller here, not derived from createSysAccount, so passing
        // true with a blank account id still goes to addAccount.
        if (syncAccount) {
            addAccount(param, businessId, personId);
        } else {
            param.setCreateSysAccount((short) 0);
            param.setSysAccountId(null);
        }

        // 人员信息设置
        BeanCopyUtils.copyProperties(param, context, personDto);

        personDto.setId(personId);
        if (!StringUtils.isEmpty(param.getComparePicture())) {
            personDto.setImageId(imgPersonManager.addAgImage(param.getComparePicture(), context));
        }
        // The show picture defaults to the compare picture only when no show picture is given. For
        // example, an empty showPicture with a compare picture set stores that picture in both
        // fields.
        if (StringUtils.isEmpty(param.getShowPicture()) && !StringUtils.isEmpty(param.getComparePicture())) {
            personDto.setShowPicture(param.getComparePicture());
        }
        personDto.setComparePicture(param.getComparePicture());
        personDto.setBusinessId(businessId);
        personDto.setCreateUserId(userId);
        personDto.setIsDel(DelStatusEnum.NORAML.getCode());
        personDto.setIcCardType(param.getIcCardType());
        personDto.setIcCardNo(param.getIcCardNo());
        personDto.setWelcome(param.getWelcome());

        personDto.setStatus((short) 0);
        // Create and update times come from two separate clock reads, so they can differ by a
        // millisecond.
        personDto.setCreateTime(System.currentTimeMillis());
        personDto.setLastUpdateTime(System.currentTimeMillis());
        personDto.setLastUpdateUserId(userId);
        personDto.setCreateSysAccount(param.getCreateSysAccount() == null ? (short) 0 : param.getCreateSysAccount());
        // The source is always recorded as the page, whatever the request carries.
        personDto.setSource(CpPersonSourceEnum.PAGE.getCode());
        //写入数据库
        imgStorePersonMapper.insert(personDto);
        // 人员与组织关系
        List<String> organizationIds = param.getOrganizationIds();
        // Organization links: one row per id, inserted as a batch, nothing for an empty list.
        if (!CollectionUtil.isEmpty(organizationIds)) {
            List<ImgStorePersonOrganization> list = new ArrayList<>(organizationIds.size());
            ImgStorePersonOrganization imgStorePersonOrganization;
            for (String orgId : organizationIds) {
                imgStorePersonOrganization = new ImgStorePersonOrganization();
                imgStorePersonOrganization.setCreateTime(System.currentTimeMillis());
                imgStorePersonOrganization.setCreateUserId(userId);
                imgStorePersonOrganization.setPersonId(personId);
                imgStorePersonOrganization.setOrgId(orgId);
                imgStorePersonOrganization.setId(LansatecDateUtils.getUUID());
                list.add(imgStorePersonOrganization);
            }
            imgStorePersonOrganizationMapper.insertBatch(list);
        }

        // 人员与标签关系
        List<String> labelIds = param.getLabelIds();
        // Label links: one row per id, inserted as a batch, nothing for an empty list.
        if (!CollectionUtil.isEmpty(labelIds)) {
            List<ImgStorePersonLabel> list = new ArrayList<>(labelIds.size());
            ImgStorePersonLabel imgStorePersonLabel;
            for (String labelId : labelIds) {
                imgStorePersonLabel = new ImgStorePersonLabel();
                imgStorePersonLabel.setCreateTime(System.currentTimeMillis());
                imgStorePersonLabel.setCreateUserId(userId);
                imgStorePersonLabel.setLabelId(labelId);
                imgStorePersonLabel.setPersonId(personId);
                imgStorePersonLabel.setId(LansatecDateUtils.getUUID());
                list.add(imgStorePersonLabel);
            }
            imgStorePersonLabelMapper.insertBatch(list);
        }

        // Returns the image store ids of the sync task created for the new person.
        return cpImageStorePersonSynManager.addGroupPersonSynTask(personId);
    }

    /**
     * Saves an edited person and replaces all of their organization and label links, then rebinds
     * vehicles and queues a sync task. The caller passes the previous image id so the task can
     * tell what changed.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> editTransactional(ImgStorePerson person, String personId, List<String> organizationIds, List<String> labelIds, String caller, String oldImageId, List<String> vehicleList, LansatecCallContext context) throws ServiceException {
        // 集团相关参数获取
        final Map<String, GroupPersonRef> imageStoreIdsMap = cpImageStorePersonManager.getImageStoreIdsByPerson(personId);
        // The person's current image stores are read before any update, so this list holds the
        // membership from before the edit; it is passed to the sync task as the old stores.
        List<String> oldImageStoreIds = Lists.newArrayList(imageStoreIdsMap.keySet());

        // 修改图库人员信息
        imgStorePersonMapper.updateByPrimaryKey(person);

        // 修改图库人员组织关系
        // 删除关联组织
        ImgStorePersonOrganization personOrganization = new ImgStorePersonOrganization();
        // Links are fully replaced: every organization link of the person is deleted, then the
        // given ids are inserted. An empty or null list therefore leaves the person with no
        // organization.
        personOrganization.setPersonId(personId);
        imgStorePersonOrganizationMapper.delete(personOrganization);

        // 新增人员与组织关系
        if (!CollectionUtils.isEmpty(organizationIds)) {
            // Each new link gets a fresh id and time; the caller is recorded as creator.
            List<ImgStorePersonOrganization> organizationList = new ArrayList<>(organizationIds.size());
            ImgStorePersonOrganization imgStorePersonOrganization;
            for (String orgId : organizationIds) {
                imgStorePersonOrganization = new ImgStorePersonOrganization();
                imgStorePersonOrganization.setCreateTime(System.currentTimeMillis());
                imgStorePersonOrganization.setCreateUserId(caller);
                imgStorePersonOrganization.setPersonId(personId);
                imgStorePersonOrganization.setOrgId(orgId);
                imgStorePersonOrganization.setId(LansatecDateUtils.getUUID());
                organizationList.add(imgStorePersonOrganization);
            }
            imgStorePersonOrganizationMapper.insertBatch(organizationList);
        }

        // 修改图库人员标签关系
        // 删除关联标签
        ImgStorePersonLabel personLabel = new ImgStorePersonLabel();
        // Label links are cleared the same way, so an empty list removes every label from the
        // person.
        personLabel.setPersonId(personId);
        imgStorePersonLabelMapper.delete(personLabel);

        // 绑定标签
        // 人员与标签关系
        if (!CollectionUtils.isEmpty(labelIds)) {
            // Re-inserts one label link per given id as a single batch.
            List<ImgStorePersonLabel> list = new ArrayList<>(labelIds.size());
            ImgStorePersonLabel imgStorePersonLabel;
            for (String labelId : labelIds) {
                imgStorePersonLabel = new ImgStorePersonLabel();
                imgStorePersonLabel.setCreateTime(System.currentTimeMillis());
                imgStorePersonLabel.setCreateUserId(caller);
                imgStorePersonLabel.setLabelId(labelId);
                imgStorePersonLabel.setPersonId(personId);
                imgStorePersonLabel.setId(LansatecDateUtils.getUUID());
                list.add(imgStorePersonLabel);
            }
            imgStorePersonLabelMapper.insertBatch(list);
        }

        //绑定人员车辆关系
        bindPersonVehicle(person.getId(), vehicleList);

        // 生成同步信息
        return cpImageStorePersonSynManager.addGroupPersonSynTask(personId, oldImageId, oldImageStoreIds);
    }

    /**
     * Updates the person through updateSync and queues a sync task, without touching organization,
     * label or vehicle links. As in editTransactional, the old image store ids are read before the
     * update.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> editSyncTransactional(ImgStorePerson person, String oldImageId) {
        // 集团相关参数获取
        final Map<String, GroupPersonRef> imageStoreIdsMap = cpImageStorePersonManager.getImageStoreIdsByPerson(person.getId());
        // Captured before updateSync runs, so the list holds the stores from before this change.
        List<String> oldImageStoreIds = Lists.newArrayList(imageStoreIdsMap.keySet());

        // 更新人员状态信息
        imgStorePersonMapper.updateSync(person);

        // 生成同步信息
        return cpImageStorePersonSynManager.addGroupPersonSynTask(person.getId(), oldImageId, oldImageStoreIds);
    }


    /**
     * Deletes the persons listed in param.ids and queues one sync task per image store listed in
     * delMap. delMap is keyed by person id, and each value lists that person's image stores.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> deleteTransactional(QueryImgPersonParam param, LansatecCallContext context, Map<String, List<String>> delMap) throws ServiceException {
        // 更新数据库数据
        ImgStorePersonDeleteDto deleteDto = new ImgStorePersonDeleteDto();
        // The mapper delete receives the ids and a fresh last-update time; the same id list drives
        // every later step.
        deleteDto.setIds(param.getIds());
        deleteDto.setLastUpdateTime(System.currentTimeMillis());
        imgStorePersonMapper.delete(deleteDto);

        //同步删除人员关联图集信息
        ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
        queryDto.setIds(param.getIds());
        // Reloads the same persons to find their aggregate image ids.
        List<ImgStorePerson> ImgStorePersonList = imgStorePersonMapper.gets(queryDto);
        //同步删除比对质量平台中数据
        for (ImgStorePerson imgStorePerson : ImgStorePersonList) {
            // Persons without an image id are skipped. A failed image delete throws and rolls back
            // the database changes made so far.
            if (!StringUtils.isEmpty(imgStorePerson.getImageId())) {
                deleteAgImage(imgStorePerson.getImageId(), context);
            }
        }

        // 删除组织下的人员
        DelPersonOrgDTO delPersonOrgDTO = new DelPersonOrgDTO();
        // Removes the deleted persons from every organization and label they belonged to.
        delPersonOrgDTO.setPersonIds(param.getIds());
        imgStoreOrganizationMapper.delPerson(delPersonOrgDTO);
        // 删除标签下的人员
        DelPersonLabelDTO delPersonLabelDTO = new DelPersonLabelDTO();
        delPersonLabelDTO.setPersonIds(param.getIds());
        imgStoreLabelMapper.deletePerson(delPersonLabelDTO);

        // 生成同步信息
        List<String> imageIdResultList = Lists.newArrayList();
        // Each person gets its own JSON payload naming only that person. For example, {p1: [s1,
        // s2]} queues two tasks with the same payload and adds s1 and s2 to the result. A store
        // shared by two persons appears twice in the result.
        for (Map.Entry<String, List<String>> entry : delMap.entrySet()) {
            // 图片参数组装
            GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
            groupPersonSynData.setDelPersonIds(Lists.newArrayList(entry.getKey()));
            String jsonData = JsonUtils.toJson(groupPersonSynData);

            for (String imageStoreId : entry.getValue()) {
                // 创建待同步任务
                cpImageStorePersonSynManager.addWaitSynTask(imageStoreId, jsonData);
            }

            imageIdResultList.addAll(entry.getValue());
        }
        return imageIdResultList;
    }


    /**
     * Approves each audit request in order: its status is updated, then a person is created from
     * its data. Both steps join this transaction, so one failing item rolls back every earlier
     * approval and insert in the batch.
     */
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public List<String> batchAgreeTransactional(LansatecCallContext context, List<ImgStorePersonAudit> auditList, String updateUserId) throws ServiceException, ImageStoreException {
        // 修改审核的状态
        Set<String> imageIdResultSet = Sets.newHashSet();
        for (ImgStorePersonAudit item : auditList) {
            AddPersonAuditParam addPersonParam = BeanCopyUtils.copyProperties(item, AddPersonAuditParam.class);
            // Organization and label ids are stored as comma-separated text. For example, "o1,o2"
            // becomes the list [o1, o2], and an empty or null value leaves the list unset.
            if (StringUtils.isNotEmpty(item.getOrganizationIds())) {
                addPersonParam.setOrganizationIds(Arrays.asList(item.getOrganizationIds().split(",")));
            }
            if (StringUtils.isNotEmpty(item.getLabelIds())) {
                addPersonParam.setLabelIds(Arrays.asList(item.getLabelIds().split(",")));
            }

            // Sets this audit row to the AGREE code with the current time and the updating user,
            // passing the INIT code as the second argument. The update is made before the person
            // is added.
            imgStorePersonAuditMapper.batchUpdate(Collections.singletonList(
                    new ImgStorePersonAuditApply(item.getId(), System.currentTimeMillis(), updateUserId,
                            CpPersonAuditEnum.AGREE.getCode())), CpPersonAuditEnum.INIT.getCode());

            // 添加人员信息
            String personId = uuidSerial.uuid();
            // A new id is generated per approved person. Store ids are gathered in a set, so
            // stores shared by several new persons are returned once.
            imageIdResultSet.addAll(
                    addTransactional(addPersonParam, context, personId));
        }
        return Lists.newArrayList(imageIdResultSet);
    }

    /**
     * Checks one named field for uniqueness among active account-holding persons of the business;
     * it returns a result instead of throwing. The name must match a field on both the request
     * class and the query DTO, or the result fails with 53014016. A blank value fails with
     * 53014027.
     */
    LansatecResult<String> checkUniqueProperty(final String systemIdFiledName, AddImgPersonParam param, LansatecCallContext context) throws ServiceException {
        // The same name is looked up on both classes so that the request value can be copied
        // straight into the query filter.
        Field sourceField = ReflectionUtils.findField(param.getClass(), systemIdFiledName);
        Field targetField = ReflectionUtils.findField(ImgStorePersonQueryDto.class, systemIdFiledName);
        if (null != sourceField && null != targetField) {
            sourceField.setAccessible(true);
            targetField.setAccessible(true);
            Object systemIdFieldValue = ReflectionUtils.getField(sourceField, param);
            // Only persons that are not deleted and have createSysAccount 1 count as duplicates;
            // matching persons without an account are ignored.
            if (null != systemIdFieldValue && !StringUtils.isBlank(systemIdFieldValue.toString())) {
                final String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
                ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
                queryDto.setBusinessId(businessId);
                queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
                queryDto.setCreateSysAccount((short) 1);
                ReflectionUtils.setField(targetField, queryDto, systemIdFieldValue);
                List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
                if (!CollectionUtils.isEmpty(queryList)) {
                    // The failure code depends on the field name: personCode, phone, email and
                    // userName each have their own code, and any other name gets 53014028.
                    if (systemIdFiledName.equals("personCode")) {
                        return LansatecResult.fail("53014012", getMessage("53014012"));
                    } else if (systemIdFiledName.equals("phone")) {
                        return LansatecResult.fail("53014014", getMessage("53014014"));
                    } else if (systemIdFiledName.equals("email")) {
                        return LansatecResult.fail("53014015", getMessage("53014015"));
                    } else if (systemIdFiledName.equals("userName")) {
                        return LansatecResult.fail("53014013", getMessage("53014013"));
                    } else {
                        return LansatecResult.fail("53014028", getMessage("53014028"));
                    }
                }

                //身份证重复校验
                if (null != param.getSource() && Objects.equals(CpPersonSourceEnum.CERT.getCode(), param.getSource())) {
                    // For ID-card sourced requests, the registry is asked which person property is
                    // bound to the card number. If that lookup fails or returns no data, the
                    // result fails with 53014022.
                    QueryPersonRegistryParam registryParam = new QueryPersonRegistryParam();
                    registryParam.setBusinessId(businessId);
                    registryParam.setType(RegistryTypeEnum.CERT_REGISTRY.getValue());
                    registryParam.setBindPropertyCode(CertPropertyEnum.CARD_ID.getValue());
                    LansatecResult<PersonPropertiesResult> personPropertiesResult = personRegistryService.getBindProperty(registryParam, context);
                    if (!personPropertiesResult.isSuccess() || personPropertiesResult.getData() == null) {
                        String errorMessage = messageSource.getMessage("53014022", null, LocaleContextHolder.getLocale());
                        return LansatecResult.fail("53014022", errorMessage);
                    }
                    PersonPropertiesResult personProperties = personPropertiesResult.getData();
                    ImgStorePerson personParam = new ImgStorePerson();
                    personParam.setBusinessId(businessId);
                    personParam.setIsDel(DelStatusEnum.NORAML.getCode());
                    // The bound property code is used as a field name on both the request and the
                    // entity. Its value becomes the query filter, and any active match fails with
                    // 53014023.
                    Field paramField = ReflectionUtils.findField(param.getClass(), personProperties.getCode());
                    paramField.setAccessible(true);
                    Object value = ReflectionUtils.getField(paramField, param);

                    Field personParamField = ReflectionUtils.findField(ImgStorePerson.class, personProperties.getCode());
                    personParamField.setAccessible(true);
                    ReflectionUtils.setField(personParamField, personParam, value);
                    queryList = imgStorePersonMapper.query(personParam);
                    if (!CollectionUtil.isEmpty(queryList)) {
                        String errorMessage = messageSource.getMessage("53014023", null, LocaleContextHolder.getLocale());
                        return LansatecResult.fail("53014023", errorMessage);
                    }
                }
                // An empty success means no duplicate was found.
                return LansatecResult.success("");

            } else {
                // A value that is null or only whitespace cannot be checked, so it fails with
                // 53014027.
                return LansatecResult.fail("53014027", getMessage("53014027"));
            }
        }
        // Reached when the field name is missing from the request class or from the query DTO.
        return LansatecResult.fail("53014016", getMessage("53014016"));
    }

    /**
     * Checks only person code, user name and, for ID-card sources, the bound card property among
     * active persons of the business. Unlike the field-name overload, it does not filter on
     * createSysAccount, so any active person counts as a duplicate.
     */
    LansatecResult<String> checkUniqueProperty(AddImgPersonParam param, LansatecCallContext context) throws ServiceException {
        final String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        // Empty values are not checked, so an empty person code never counts as a duplicate.
        if (!StringUtils.isEmpty(param.getPersonCode())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setPersonCode(param.getPersonCode());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                String errorMessage = messageSource.getMessage("53014012", null, LocaleContextHolder.getLocale());
                return LansatecResult.fail("53014012", errorMessage);
            }
        }
        // A user name held by any active person of the business fails with 53014013.
        if (!StringUtils.isEmpty(param.getUserName())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setUserName(param.getUserName());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                String errorMessage = messageSource.getMessage("53014013", null, LocaleContextHolder.getLocale());
                return LansatecResult.fail("53014013", errorMessage);
            }
        }

        //身份证重复校验
        if (null != param.getSource() && Objects.equals(CpPersonSourceEnum.CERT.getCode(), param.getSource())) {
            // Same card-number check as in the field-name overload: registry lookup, then a
            // reflective query on the bound field.
            QueryPersonRegistryParam registryParam = new QueryPersonRegistryParam();
            registryParam.setBusinessId(businessId);
            registryParam.setType(RegistryTypeEnum.CERT_REGISTRY.getValue());
            registryParam.setBindPropertyCode(CertPropertyEnum.CARD_ID.getValue());
            LansatecResult<PersonPropertiesResult> personPropertiesResult = personRegistryService.getBindProperty(registryParam, context);
            if (!personPropertiesResult.isSuccess() || personPropertiesResult.getData() == null) {
                String errorMessage = messageSource.getMessage("53014022", null, LocaleContextHolder.getLocale());
                return LansatecResult.fail("53014022", errorMessage);
            }
            PersonPropertiesResult personProperties = personPropertiesResult.getData();
            ImgStorePerson personParam = new ImgStorePerson();
            personParam.setBusinessId(businessId);
            personParam.setIsDel(DelStatusEnum.NORAML.getCode());
            Field paramField = ReflectionUtils.findField(param.getClass(), personProperties.getCode());
            paramField.setAccessible(true);
            Object value = ReflectionUtils.getField(paramField, param);

            Field personParamField = ReflectionUtils.findField(ImgStorePerson.class, personProperties.getCode());
            personParamField.setAccessible(true);
            ReflectionUtils.setField(personParamField, personParam, value);
            List<ImgStorePerson> queryList = imgStorePersonMapper.query(personParam);
            if (!CollectionUtil.isEmpty(queryList)) {
                String errorMessage = messageSource.getMessage("53014023", null, LocaleContextHolder.getLocale());
                return LansatecResult.fail("53014023", errorMessage);
            }
        }


        return LansatecResult.success("");
    }


    /**
     * Creates one portal account for the person through a batch call of one entry. A failed call
     * rethrows the remote code. A successful call that reports row errors fails with 53014028 and
     * the first error's message.
     */
    void addAccount(AddImgPersonParam param, String businessId, String personId) throws ServiceException {
        PortalUserAccountBatchAddParam userAccountBatchAddParam = new PortalUserAccountBatchAddParam();
        userAccountBatchAddParam.setBusinessId(businessId);
        userAccountBatchAddParam.setUserInfos(generateUserInfo(param, personId));
        LansatecResult<PortalUserAccountBatchAddResult> batchAddResult = portalUserService.batchAdd(userAccountBatchAddParam);
        if (!batchAddResult.isSuccess()) {
            logger.error("call cwos add user account failed, result:[{}]", JSON.toJSONString(batchAddResult));
            throw new ServiceException(batchAddResult.getCode(), batchAddResult.getMessage());
        }
        // The batch call can succeed overall and still reject the entry, so the error list is
        // checked as well.
        List<PortalUserAccountBatchAddResult.ErrorInfo> errorInfoList = batchAddResult.getData().getErrorInfoList();
        if (!CollectionUtils.isEmpty(errorInfoList)) {
            PortalUserAccountBatchAddResult.ErrorInfo errorInfo = errorInfoList.get(0);
            throw new ServiceException("53014028", errorInfo.getErrorMsg());
        }
    }

    /**
     * Throws 53014018 when the rule list is null, empty or holds fewer than ten rows; any larger
     * list passes.
     */
    void checkPersonProperties(List<ImgStorePersonProperties> personProperties) throws ImageStoreException {
        if (CollectionUtils.isEmpty(personProperties) || personProperties.size() < 10) {
            throw new ImageStoreException("53014018", messageSource.getMessage("53014018", null, LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Edit-time duplicate check for phone, email, person code and user name among active persons
     * of the business. A match whose id equals the edited person's id is the record itself and is
     * ignored. Checks run in that order and the first conflict throws.
     */
    void checkPropertiesDuplicate(EditImgPersonParam param, final String businessId) throws ServiceException {
        if (StringUtils.isNotEmpty(param.getPhone())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setPhone(param.getPhone());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                for (ImgStorePerson imgStorePerson : queryList) {
                    // Any other active person holding the same phone fails the edit with 53014014.
                    if (!param.getId().equals(imgStorePerson.getId())) {
                        String errorMessage = messageSource.getMessage("53014014", null, LocaleContextHolder.getLocale());
                        throw new ServiceException("53014014", errorMessage);
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(param.getEmail())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setEmail(param.getEmail());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                for (ImgStorePerson imgStorePerson : queryList) {
                    if (!param.getId().equals(imgStorePerson.getId())) {
                        String errorMessage = messageSource.getMessage("53014015", null, LocaleContextHolder.getLocale());
                        throw new ServiceException("53014015", errorMessage);
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(param.getPersonCode())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setPersonCode(param.getPersonCode());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                for (ImgStorePerson imgStorePerson : queryList) {
                    if (!param.getId().equals(imgStorePerson.getId())) {
                        String errorMessage = messageSource.getMessage("53014012", null, LocaleContextHolder.getLocale());
                        throw new ServiceException("53014012", errorMessage);
                    }
                }
            }
        }
        if (StringUtils.isNotEmpty(param.getUserName())) {
            ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
            queryDto.setBusinessId(businessId);
            queryDto.setUserName(param.getUserName());
            queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
            if (!CollectionUtil.isEmpty(queryList)) {
                for (ImgStorePerson imgStorePerson : queryList) {
                    if (!param.getId().equals(imgStorePerson.getId())) {
                        String errorMessage = messageSource.getMessage("53014013", null, LocaleContextHolder.getLocale());
                        throw new ServiceException("53014013", errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Edit-time counterpart of the field-name checkUniqueProperty: the same reflection and
     * createSysAccount filter, but it throws instead of returning, and it ignores the edited
     * person's own record. For example, editing person A with a phone that only A holds passes,
     * while the same phone on person B throws 53014014.
     */
    void checkPropertiesDuplicate(EditImgPersonParam param, final String businessId, final String systemIdFiledName) throws ServiceException {
        Field sourceField = ReflectionUtils.findField(param.getClass(), systemIdFiledName);
        Field targetField = ReflectionUtils.findField(ImgStorePersonQueryDto.class, systemIdFiledName);
        if (null != sourceField && null != targetField) {
            sourceField.setAccessible(true);
            targetField.setAccessible(true);
            Object fieldValue = ReflectionUtils.getField(sourceField, param);
            if (null != fieldValue && !StringUtils.isBlank(fieldValue.toString())) {
                ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
                queryDto.setBusinessId(businessId);
                queryDto.setIsDel(DelStatusEnum.NORAML.getCode());
                queryDto.setCreateSysAccount((short) 1);
                ReflectionUtils.setField(targetField, queryDto, fieldValue);
                List<ImgStorePerson> queryList = imgStorePersonMapper.gets(queryDto);
                if (!CollectionUtils.isEmpty(queryList)) {
                    for (ImgStorePerson imgStorePerson : queryList) {
                        // The code depends on the field name, as in checkUniqueProperty; names
                        // without their own code get 53014028.
                        if (!param.getId().equals(imgStorePerson.getId())) {
                            if (systemIdFiledName.equals("personCode")) {
                                throw new ServiceException("53014012", getMessage("53014012"));
                            } else if (systemIdFiledName.equals("phone")) {
                                throw new ServiceException("53014014", getMessage("53014014"));
                            } else if (systemIdFiledName.equals("email")) {
                                throw new ServiceException("53014015", getMessage("53014015"));
                            } else if (systemIdFiledName.equals("userName")) {
                                throw new ServiceException("53014013", getMessage("53014013"));
                            } else {
                                throw new ServiceException("53014028", getMessage("53014028"));
                            }
                        }
                    }
                }
            } else {
                throw new ServiceException("53014027", getMessage("53014027"));
            }
        } else {
            throw new ServiceException("53014016", getMessage("53014016"));
        }
    }

    /**
     * Maps the request onto the single account entry sent to the portal, linking it to the person
     * id and the given system account id.
     */
    List<PortalUserAccountBatchAddParam.UserInfo> generateUserInfo(AddImgPersonParam param, String personId) {
        PortalUserAccountBatchAddParam.UserInfo userInfo = new PortalUserAccountBatchAddParam.UserInfo();
        userInfo.setPersonId(personId);
        userInfo.setSystemId(param.getSysAccountId());
        userInfo.setName(param.getName());
        userInfo.setUserName(param.getUserName());
        userInfo.setEmail(param.getEmail());
        userInfo.setPhone(param.getPhone());
        userInfo.setPersonCode(param.getPersonCode());
        // Every account created here gets the fixed values 2 for corpAdmin and 3 for userLevel.
        userInfo.setCorpAdmin((short) 2);
        userInfo.setUserLevel((short) 3);
        return Lists.newArrayList(userInfo);
    }

    /**
     * Replaces a person's aggregate image. Any existing image is deleted first, and if that delete
     * fails the exception stops the update before a new image is added. Returns the new image id.
     */
    String updateAgImage(ImgStorePerson imgStorePersonById, String comparePicture, LansatecCallContext context) throws ServiceException {
        if (!StringUtils.isEmpty(imgStorePersonById.getImageId())) {
            deleteAgImage(imgStorePersonById.getImageId(), context);
        }
        return imgPersonManager.addAgImage(comparePicture, context);
    }

    /**
     * Throws with the remote code and message when the image service reports failure; success
     * returns nothing.
     */
    void deleteAgImage(String imageId, LansatecCallContext context) throws ServiceException {
        AgImageKeyParam keyParam = new AgImageKeyParam();
        keyParam.setImageId(imageId);
        LansatecResult<Boolean> deleteResult = agImageService.deleteImage(keyParam, context);
        if (!deleteResult.isSuccess()) {
            throw new ServiceException(deleteResult.getCode(), deleteResult.getMessage());
        }
    }

    /**
     * 校验入参
     *
     * @param properties 必填参数信息
     * @param param      入参
     * @param <T>        bean
     * @throws ImageStoreException 参数异常
     */
    <T> void checkParam(ImgStorePersonProperties properties, T param) throws ImageStoreException {
        // A rule is required only when hasRequired is 1. A code naming no field of the request
        // fails with 53014016, even for an optional rule.
        short required = properties.getHasRequired();
        String fieldName = properties.getCode();
        Field field = ReflectionUtils.findField(param.getClass(), fieldName);
        if (field == null) {
            throw new ImageStoreException("53014016", messageSource.getMessage("53014016", null, LocaleContextHolder.getLocale()));
        }
        field.setAccessible(true);
        Object fieldValue = ReflectionUtils.getField(field, param);
        // Spring's isEmpty treats only null and the empty string as empty. So "" fails a required
        // rule, while " " or any non-string value such as 0 passes.
        if (required == 1 && (fieldValue == null || org.springframework.util.StringUtils.isEmpty(fieldValue))) {
            throw new ImageStoreException("53014017", properties.getReminder());
        }
    }

    <S, T> void populateBean(ImgStorePersonProperties properties, S source, T target) throws ImageStoreException {
        // Copies one field from source to target by name, and only when the rule's code is in the
        // custom property set; for any other code it does nothing.
        String fieldName = properties.getCode();
        if (!ImageStoreConstants.getCustProperties().contains(fieldName)) {
            return;
        }
        Field sourceField = ReflectionUtils.findField(source.getClass(), fieldName);
        Field targetField = ReflectionUtils.findField(target.getClass(), fieldName);

        // A custom property missing from either class fails with 53014016.
        if (sourceField == null || targetField == null) {
            throw new ImageStoreException("53014016", messageSource.getMessage("53014016", null, LocaleContextHolder.getLocale()));
        }
        sourceField.setAccessible(true);
        targetField.setAccessible(true);
        Object fieldValue = ReflectionUtils.getField(sourceField, source);
        // The value is copied as it is, including null. The two fields must have compatible types,
        // or reflection rejects the assignment.
        ReflectionUtils.setField(targetField, target, fieldValue);
    }
}
