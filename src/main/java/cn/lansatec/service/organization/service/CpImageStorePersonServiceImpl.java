/*
 * Manages the people held in an image store: creating or updating a person with a face image,
 * binding people to a store and removing them, paging store members, and re-flagging member links
 * for device sync. Stores of type 1 keep membership as include (action 0) and exclude (action 1)
 * association rows plus queued sync tasks. Other stores keep one GroupPersonRef per person, whose
 * isDel follows the status computed from its expiry range. save, delete, bind and batchBind
 * validate first, call a @Transactional helper through the Spring proxy, and queue sync or
 * validation work once it returns. Images are resized, uploaded to person file storage, registered
 * with the image service and, for save, passed to feature extraction, in that order.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.common.enums.GroupModelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.param.AgImageKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreImageUpdateParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.param.AgImageUploadParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.aggregate.group.result.AgImageUploadResult;
import cn.lansatec.client.aggregate.group.service.AgImageService;
import cn.lansatec.client.aggregate.group.service.AgImageStoreImageService;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.CpPersonSourceEnum;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.client.organization.result.HandleFaceResult;
import cn.lansatec.client.organization.result.SearchFaceResult;
import cn.lansatec.client.organization.service.PersonFileService;
import cn.lansatec.client.organization.service.store.param.AddImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.BatchBindImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.BindImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.CpBatchHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpHandleFaceParam;
import cn.lansatec.client.organization.service.store.param.CpSearchFaceParam;
import cn.lansatec.client.organization.service.store.param.DeleteImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.QueryImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.ResaveImageStorePersonParam;
import cn.lansatec.client.organization.service.store.param.UpdateGroupPersonRefParam;
import cn.lansatec.client.organization.service.store.result.BatchBindImageStorePersonResult;
import cn.lansatec.client.organization.service.store.result.ImageStorePersonResult;
import cn.lansatec.client.organization.service.store.service.CpImageStorePersonService;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.DelGroupPersonDTO;
import cn.lansatec.data.organization.dto.GetsImageStoreAssociatedDTO;
import cn.lansatec.data.organization.dto.GroupPersonPageParamDTO;
import cn.lansatec.data.organization.dto.GroupPersonPageResultDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.dto.SyncPersonDTO;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.IsImageStoreAssociated;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.IsImageStoreAssociatedMapper;
import cn.lansatec.intelligent.davinci.common.exception.DavinciServiceException;
import cn.lansatec.intelligent.davinci.storage.manager.FileStorageManager;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.FileUtil;
import cn.lansatec.service.organization.common.JsonUtils;
import cn.lansatec.service.organization.common.OpenCvUtils;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springside.modules.utils.Collections3;

/**
 * Uses logger, getMessage (which turns each error code into its message) and
 * checkGroupPersonStatus without declaring them, so they are inherited from
 * AbstractImagStoreService.
 */
@Service
public class CpImageStorePersonServiceImpl extends AbstractImagStoreService implements CpImageStorePersonService {

    /**
     * Registers uploaded images as "person" images for save and deletes a person's previous image
     * before a replacement.
     */
    @Autowired
    private AgImageService agImageService;

    /**
     * Looks up stores by ID; the store's type decides which membership model a call uses.
     */
    @Autowired
    private AgImageStoreService agImageStoreService;

    /**
     * Used only by reSaveToRepo.
     */
    @Autowired
    private AgImageStoreImageService agImageStoreImageService;

    /**
     * Face removal, batch face removal, feature extraction and face search for this class.
     */
    @Resource
    private CpImageStoreToolService cpImageStoreToolService;

    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    /**
     * Include and exclude association rows of type-1 stores, keyed by store, object ID, object
     * type and action.
     */
    @Resource
    private IsImageStoreAssociatedMapper imageStoreAssociatedMapper;

    /**
     * Supplies new person IDs; link and association rows take their IDs from
     * LansatecDateUtils.getUUID instead.
     */
    @Autowired
    private UUIDSerial uuidSerial;

    /**
     * Holds per-store sync tasks: bind, delete and batchBind add tasks, and bind and delete then
     * ask it to process the store's pending ones.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    /**
     * Receives SyncPersonDTO records describing how a GroupPersonRef changed (action plus old and
     * new expiry dates) after writes to non-type-1 stores.
     */
    @Autowired
    private CpImageStorePersonValidateManager cpImageStorePersonValidateManager;

    @Autowired
    private PersonFileService personFileService;

    /**
     * Resizes raw image bytes before any upload; a null result aborts the upload with code
     * 53013210.
     */
    @Autowired
    private OpenCvUtils openCvUtils;

    /**
     * Upper bound on personIds in one batchBind call, 200 when the property is absent; a list of
     * 201 IDs is rejected with 53013555 before any lookup.
     */
    @Value("${group.batch.bind.person.num:200}")
    private int batchBindPersonNum;

    /**
     * Source of the file named after "?path=" in a comparePicture URL.
     */
    @Resource
    private FileStorageManager fileStorageManager;

    @Resource
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    @Resource
    private ImgStoreLabelMapper imgStoreLabelMapper;

    /**
     * Used only by updateGroupPersonRef to tell devices that a store changed.
     */
    @Resource
    private CpImageStoreSyncManager cpImageStoreSyncManager;

    /**
     * Sync log rows that updateGroupPersonRef resets to NOT_PULL.
     */
    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;

    /**
     * Creates a person when personId is blank, or replaces an existing member's image and data
     * when it is given, and returns the stored link with age and gender read from extracted
     * features. Either comparePicture or imageBase64 must be set, and base64 wins when both are.
     * Steps run in a fixed order: checks, removal of the old face and image, upload, image
     * registration, the transactional write, validation data, then feature extraction. A failed
     * extraction leaves the write in place and only drops age and gender.
     */
    @LansatecParamsValidate
    @Override
    public LansatecResult<ImageStorePersonResult> save(AddImageStorePersonParam addParam, LansatecCallContext context) throws ServiceException {
        logger.info("图库人员新增或更新 start");

        //比对图，底图不存在
        if (StringUtils.isBlank(addParam.getComparePicture()) && StringUtils.isBlank(addParam.getImageBase64())) {
            throw new ServiceException("53013531", getMessage("53013531"));
        }

        //文件大小校验
        if (StringUtils.isNotBlank(addParam.getImageBase64())) {
            // FileUtil derives the size from the base64 text; a value above MAX_FILE returns
            // failure 53013536 rather than throwing, and does so before the store is even checked.
            long fileSize = FileUtil.getFileSizeFromBase64(addParam.getImageBase64());
            if (fileSize > ImageStoreConstants.MAX_FILE.intValue()) {
                return LansatecResult.fail("53013536", getMessage("53013536"));
            }
        }

        //图库校验
        checkAgImageStoreExist(addParam.getImageStoreId());

        //证件号唯一性检查
        if (StringUtils.isNotBlank(addParam.getPersonCode())) {
            // Person codes must be unique among non-deleted people of one business: the caller's
            // businessId, or the context company when it is empty. On create any hit fails; on
            // update only the first match is compared, and it fails only when that match is
            // another person, so keeping one's own code is allowed.
            ImgStorePersonQueryDto personCodeQuery = new ImgStorePersonQueryDto();
            personCodeQuery.setBusinessId(StringUtils.isEmpty(addParam.getBusinessId()) ? context.getCompany().getCompanyId() : addParam.getBusinessId());
            personCodeQuery.setPersonCode(addParam.getPersonCode());
            personCodeQuery.setIsDel(DelStatusEnum.NORAML.getCode());
            List<ImgStorePerson> personCodeQueryResult = imgStorePersonMapper.gets(personCodeQuery);
            if (StringUtils.isBlank(addParam.getPersonId())) {
                if (!CollectionUtil.isEmpty(personCodeQueryResult)) {
                    return LansatecResult.fail("53013537", getMessage("53013537"));
                }
            } else {
                if (CollectionUtil.isNotEmpty(personCodeQueryResult) && !addParam.getPersonId().equals(personCodeQueryResult.get(0).getId())) {
                    return LansatecResult.fail("53013537", getMessage("53013537"));
                }
            }
        }

        //人员校验
        GroupPersonRef groupPersonRef = new GroupPersonRef();
        if (StringUtils.isNotBlank(addParam.getPersonId())) {
            QueryGroupPersonDTO groupPersonDTO = new QueryGroupPersonDTO();
            groupPersonDTO.setImageStoreId(addParam.getImageStoreId());
            groupPersonDTO.setPersonId(addParam.getPersonId());
            List<GroupPersonRef> queryResult = groupPersonRefMapper.query(groupPersonDTO);
            if (CollectionUtils.isEmpty(queryResult)) {
                return LansatecResult.fail("53013539", getMessage("53013539"));
            }
            // When several links match, the first is used. The old face mapping and stored image
            // are then removed before the new image is uploaded, and failures in that removal are
            // only logged.
            groupPersonRef = queryResult.get(0);

            //删除底图
            deletePersonImage(addParam.getImageStoreId(), addParam.getPersonId(), context);
        }

        //底图上传
        String imagePath = null;
        // comparePicture is used only when imageBase64 is blank. Both paths resize the image and
        // return the stored path, which then feeds the image service, the person row, the response
        // and feature extraction.
        if (StringUtils.isNotBlank(addParam.getImageBase64())) {
            imagePath = uploadBase64File(addParam.getImageBase64());
        } else if (StringUtils.isNotBlank(addParam.getComparePicture())) {
            imagePath = uploadUrlFile(addParam.getComparePicture());
        }

        //其他数据保存
        AgImageUploadParam uploadParam = new AgImageUploadParam();
        // The ID returned here becomes the person's imageId; on update it replaces the old one,
        // which saveTransactional records as oldImageId. A failed registration throws with the
        // image service's own code and message.
        uploadParam.setType("person");
        uploadParam.setPath(imagePath);
        LansatecResult<AgImageUploadResult> imageAddResult = agImageService.uploadImage(uploadParam, context);
        if (!imageAddResult.isSuccess()) {
            throw new ServiceException(imageAddResult.getCode(), imageAddResult.getMessage());
        }

        // Out-parameter that saveTransactional fills with store, image IDs, action and old and new
        // expiry dates; it reaches the validate manager only after the transaction has returned.
        SyncPersonDTO syncPersonDTO = new SyncPersonDTO();

        //持久化数据库，子类对象@Transactional注解不生效
        CpImageStorePersonServiceImpl proxyObj = (CpImageStorePersonServiceImpl) AopContext.currentProxy();
        // AopContext.currentProxy throws IllegalStateException unless proxy exposure is enabled in
        // the Spring configuration, and calling saveTransactional on this instead would bypass its
        // transaction and rollback rule.
        String personId = proxyObj.saveTransactional(addParam, context, groupPersonRef, syncPersonDTO, imagePath, imageAddResult.getData().getId());

        //校验数据更新
        cpImageStorePersonValidateManager.addValidateData(Lists.newArrayList(syncPersonDTO));

        logger.info("图库人员新增或更新 end");

        // Extraction runs after the write, so its result only shapes the response. The quality
        // list needs at least twelve entries: index 10 is floored to two decimals and then
        // truncated to an int age, and index 11 is narrowed to a short gender; for example 34.789
        // becomes 34.78, then 34.
        LansatecResult<AgFeatureExtractResult> extractResult;
        //调用引擎提取特征
        AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
        extractParam.setImageUrl(imagePath);
        extractResult = cpImageStoreToolService.extractFeature(extractParam);
        Integer age = null;
        Short gender = null;
        if (extractResult.isSuccess()){
            List<String> qualityScoreList = extractResult.getData().getQuality().stream().map(x -> x + "").collect(Collectors.toList());
            age = (new BigDecimal(qualityScoreList.get(10))).setScale(2, BigDecimal.ROUND_FLOOR).intValue();
            gender = (new BigDecimal(qualityScoreList.get(11))).shortValue();
        }

        //响应
        groupPersonRef = groupPersonRefMapper.selectByPrimaryKey(groupPersonRef.getId());
        // The link was re-read by primary key just above, so the expiry dates, status and store ID
        // in the response come from the committed row, including the ID assigned during a create.
        logger.debug("图库[{}]人员[{}]新增或更新完查询数据库:[{}]", addParam.getImageStoreId(), personId, JSON.toJSONString(groupPersonRef));

        ImageStorePersonResult result = new ImageStorePersonResult();
        result.setPersonId(personId);
        result.setExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
        result.setExpiryEndDate(groupPersonRef.getExpiryEndDate());
        result.setExpiryStatus(groupPersonRef.getStatus());
        result.setImageStoreId(groupPersonRef.getImageStoreId());
        result.setImageId(imageAddResult.getData().getId());
        result.setName(addParam.getName());
        result.setComparePicture(imagePath);
        // Extracted age and gender take precedence; if extraction failed, the values stored on the
        // link are used, and those may be null.
        result.setAge(Optional.ofNullable(age).orElse(groupPersonRef.getAge()));
        result.setGender(Optional.ofNullable(gender).orElse(groupPersonRef.getGender()));
        return LansatecResult.success(result);
    }

    /**
     * Writes the person row and its store link in one transaction and returns the person ID.
     * groupPersonRef is mutated in place, so after a create the caller sees the new link ID.
     * syncPersonDTO is filled as a side effect. Must be reached through the proxy for the rollback
     * rule to apply.
     */
    @Transactional(rollbackFor = Exception.class)
    public String saveTransactional(AddImageStorePersonParam addParam, LansatecCallContext context, GroupPersonRef groupPersonRef,
                                    SyncPersonDTO syncPersonDTO, String imagePath, String imageId) {
        syncPersonDTO.setImageStoreId(addParam.getImageStoreId());
        syncPersonDTO.setImageId(imageId);

        String personId;
        //人员保存
        if (StringUtils.isBlank(addParam.getPersonId())) {
            // Create path: action 0, a fresh person ID and one timestamp shared by the create and
            // update times of both rows. A blank name falls back to the person ID itself.
            syncPersonDTO.setAction(0);

            personId = uuidSerial.uuid();
            long time = System.currentTimeMillis();

            //人员主表新增
            ImgStorePerson addPerson = new ImgStorePerson();
            addPerson.setId(personId);
            addPerson.setImageId(imageId);
            addPerson.setPersonCode(addParam.getPersonCode());
            addPerson.setName(addParam.getName());
            if (StringUtils.isBlank(addParam.getName())) {
                addPerson.setName(personId);
            }
            addPerson.setBusinessId(context.getCompany().getCompanyId());
            addPerson.setComparePicture(imagePath);
            addPerson.setCreateUserId("group");
            addPerson.setIsDel(DelStatusEnum.NORAML.getCode());
            addPerson.setStatus((short) 0);
            addPerson.setCreateTime(time);
            addPerson.setLastUpdateTime(time);
            addPerson.setLastUpdateUserId("system");
            addPerson.setCreateSysAccount((short) 0);
            // Source CAPTURE ties this person to non-type-1 stores, because bind rejects binding
            // it to a type-1 store with 53013540.
            addPerson.setSource(CpPersonSourceEnum.CAPTURE.getCode());
            imgStorePersonMapper.insertSelective(addPerson);

            //人员关联新增
            groupPersonRef.setId(LansatecDateUtils.getUUID());
            groupPersonRef.setImageStoreId(addParam.getImageStoreId());
            groupPersonRef.setPersonId(personId);
            groupPersonRef.setExpiryBeginDate(addParam.getExpiryBeginDate());
            groupPersonRef.setExpiryEndDate(addParam.getExpiryEndDate());
            groupPersonRef.setCreateTime(time);
            groupPersonRef.setLastUpdateTime(time);
            groupPersonRef.setCreateUserId("system");
            groupPersonRef.setLastUpdateUserId("system");
            // Any non-zero status from checkGroupPersonStatus still inserts the link, but with
            // isDel DELETED; only status 0 gives a NORMAL link.
            groupPersonRef.setStatus(checkGroupPersonStatus(addParam.getExpiryBeginDate(), addParam.getExpiryEndDate()));
            if (0 == groupPersonRef.getStatus().shortValue()) {
                groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
            } else {
                groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
            }
            groupPersonRefMapper.insert(groupPersonRef);
        } else {
            // Update path. oldPerson cannot be null here, because deletePersonImage in save
            // already failed with 53013538 for a missing person. The selective update leaves
            // stored columns unchanged for any null field of updatePerson.
            long time = System.currentTimeMillis();
            personId = addParam.getPersonId();

            //人员主表更新
            ImgStorePerson oldPerson = imgStorePersonMapper.selectByPrimaryKey(personId);
            // The previous isDel is captured before the lines below overwrite it, because the
            // action decision needs both the old and the new state.
            Short oldIsDel = groupPersonRef.getIsDel();
            syncPersonDTO.setOldImageId(oldPerson.getImageId());

            ImgStorePerson updatePerson = new ImgStorePerson();
            updatePerson.setId(personId);
            updatePerson.setPersonCode(addParam.getPersonCode());
            updatePerson.setName(addParam.getName());
            updatePerson.setImageId(imageId);     //底图编号更新
            updatePerson.setComparePicture(imagePath);
            updatePerson.setLastUpdateTime(time);
            updatePerson.setLastUpdateUserId(context.getUser().getCaller());
            imgStorePersonMapper.updateByPrimaryKeySelective(updatePerson);

            //人员关联更新
            syncPersonDTO.setOldExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
            syncPersonDTO.setOldExpiryEndDate(groupPersonRef.getExpiryEndDate());
            groupPersonRef.setExpiryBeginDate(addParam.getExpiryBeginDate());
            groupPersonRef.setExpiryEndDate(addParam.getExpiryEndDate());
            groupPersonRef.setLastUpdateTime(time);
            groupPersonRef.setStatus(checkGroupPersonStatus(addParam.getExpiryBeginDate(), addParam.getExpiryEndDate()));
            // isDel is recomputed from the new expiry range with the same status rule as the
            // create path.
            if (0 == groupPersonRef.getStatus().shortValue()) {
                groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
            } else {
                groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
            }

            //根据原人员数据是否逻辑删除、失效状态更新以及本次更新的人员失效状态，判定action值
            if (DelStatusEnum.DELETED.getCode().shortValue() == oldIsDel.shortValue()
                    && DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                syncPersonDTO.setAction(0);
            } else if (DelStatusEnum.NORAML.getCode().shortValue() == oldIsDel.shortValue()
                    && DelStatusEnum.DELETED.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                syncPersonDTO.setAction(-1);
            } else {
                syncPersonDTO.setAction(1);
            }

            // By this point the action has been set. DELETED to NORMAL gives 0, NORMAL to DELETED
            // gives -1, and anything else, such as NORMAL staying NORMAL, gives 1. For example, a
            // deleted link whose new range yields status 0 becomes NORMAL with action 0.
            // updateByPrimaryKey writes the whole row.
            groupPersonRefMapper.updateByPrimaryKey(groupPersonRef);
        }

        // Both paths end here, so the link ID and the new expiry dates are recorded for create and
        // update alike.
        syncPersonDTO.setGroupPersonRefId(groupPersonRef.getId());
        syncPersonDTO.setNewExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
        syncPersonDTO.setNewExpiryEndDate(groupPersonRef.getExpiryEndDate());

        return personId;
    }

    /**
     * Removes a person from a store, failing with 53013538 for an unknown person; a missing store
     * throws. Any exception is logged and becomes failure 53013533. An exception inside
     * deleteTransactional rolls back its writes, while one from the retry step comes after the
     * commit.
     */
    @LansatecParamsValidate
    @Override
    public LansatecResult<Boolean> delete(DeleteImageStorePersonParam deleteParam, LansatecCallContext context) throws ServiceException {

        //人员校验
        ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(deleteParam.getPersonId());
        if (imgStorePerson == null) {
            return LansatecResult.fail("53013538", getMessage("53013538"));
        }

        //图库校验
        AgImageStoreResult agImageStoreResult = checkAgImageStoreExist(deleteParam.getImageStoreId());

        //持久化数据库，子类对象@Transactional注解不生效
        try {
            CpImageStorePersonServiceImpl proxyObj =
                    (CpImageStorePersonServiceImpl) AopContext.currentProxy();
            // The transaction commits when this call returns; only then are the store's pending
            // sync tasks processed, including any task deleteTransactional has just queued.
            proxyObj.deleteTransactional(deleteParam, context, agImageStoreResult, imgStorePerson);

            //重试数据处理
            cpImageStorePersonSynManager.handleGroupPersonSynTask(agImageStoreResult.getId());
        } catch (Exception e) {
            logger.error("delete error", e);
            return LansatecResult.fail("53013533", getMessage("53013533"));
        }

        return LansatecResult.success(true);
    }

    /**
     * For type-1 stores, drops the first include row (action 0), adds an exclude row (action 1,
     * object type 3) unless one exists, and queues a sync task with flag false. For other stores,
     * logically deletes the link and reports an action -1 change for validation.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteTransactional(DeleteImageStorePersonParam deleteParam, LansatecCallContext context,
                                    AgImageStoreResult agImageStoreResult, ImgStorePerson imgStorePerson) {
        //待添加人员库，添加到否决资源当中，同时移除白当中；
        if (agImageStoreResult.getType().shortValue() == 1) {
            GetsImageStoreAssociatedDTO getsImageStoreAssociatedDTO = new GetsImageStoreAssociatedDTO();
            getsImageStoreAssociatedDTO.setImageStoreId(deleteParam.getImageStoreId());
            getsImageStoreAssociatedDTO.setAssociatedObjectId(deleteParam.getPersonId());
            getsImageStoreAssociatedDTO.setAssociatedAction(0);
            List<IsImageStoreAssociated> gets = imageStoreAssociatedMapper.gets(getsImageStoreAssociatedDTO);
            if (!CollectionUtils.isEmpty(gets)) {
                imageStoreAssociatedMapper.deleteByPrimaryKey(gets.get(0).getId());
            }

            GetsImageStoreAssociatedDTO excludeAssociatedDTO = new GetsImageStoreAssociatedDTO();
            excludeAssociatedDTO.setImageStoreId(deleteParam.getImageStoreId());
            excludeAssociatedDTO.setAssociatedObjectId(deleteParam.getPersonId());
            excludeAssociatedDTO.setAssociatedAction(1);
            List<IsImageStoreAssociated> excludeGets = imageStoreAssociatedMapper.gets(excludeAssociatedDTO);
            // The exclude row is added at most once: a repeated delete finds it and inserts
            // nothing, although the sync task below is still queued.
            if (CollectionUtils.isEmpty(excludeGets)) {
                IsImageStoreAssociated imageStoreAssociated = new IsImageStoreAssociated();
                imageStoreAssociated.setId(LansatecDateUtils.getUUID());
                imageStoreAssociated.setImageStoreId(deleteParam.getImageStoreId());
                imageStoreAssociated.setAssociatedAction(1);
                imageStoreAssociated.setAssociatedObjectIdType(3);
                imageStoreAssociated.setAssociatedObjectId(deleteParam.getPersonId());
                imageStoreAssociated.setCreateTime(System.currentTimeMillis());
                imageStoreAssociated.setCreateUserId(context.getUser().getCaller());
                imageStoreAssociatedMapper.insert(imageStoreAssociated);
            }
            cpImageStorePersonSynManager.addGroupPersonSynTask(agImageStoreResult.getId(), imgStorePerson.getId(), false);
        } else {
            //普通人员库，逻辑删除关联
            QueryGroupPersonDTO groupPersonDTO = new QueryGroupPersonDTO();
            groupPersonDTO.setImageStoreId(deleteParam.getImageStoreId());
            groupPersonDTO.setPersonId(deleteParam.getPersonId());
            // Queried before the logical delete so the link's old expiry dates can still be read
            // into the sync record.
            List<GroupPersonRef> queryResult = groupPersonRefMapper.query(groupPersonDTO);

            DelGroupPersonDTO delGroupPersonDTO = new DelGroupPersonDTO();
            delGroupPersonDTO.setImageStoreId(deleteParam.getImageStoreId());
            delGroupPersonDTO.setPersonId(deleteParam.getPersonId());
            delGroupPersonDTO.setLastUpdateUserId(context.getUser().getCaller());
            delGroupPersonDTO.setLastUpdateTime(System.currentTimeMillis());
            // The logical delete runs even when no link was found; the validation record is built
            // only when one existed, using its first match.
            groupPersonRefMapper.logicDeleteExpireNullByParam(delGroupPersonDTO);
            if (Collections3.isNotEmpty(queryResult)) {
                GroupPersonRef groupPersonRef = queryResult.get(0);
                logger.info("bind接口service del 查询GroupPersonRef：{}", JSONObject.toJSONString(groupPersonRef));
                SyncPersonDTO syncPersonDTO = new SyncPersonDTO();
                syncPersonDTO.setImageStoreId(deleteParam.getImageStoreId());
                syncPersonDTO.setImageId(imgStorePerson.getImageId());
                syncPersonDTO.setAction(-1);
                syncPersonDTO.setOldExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
                syncPersonDTO.setOldExpiryEndDate(groupPersonRef.getExpiryEndDate());
                syncPersonDTO.setGroupPersonRefId(groupPersonRef.getId());
                syncPersonDTO.setNewExpiryBeginDate(null);
                syncPersonDTO.setNewExpiryEndDate(null);
                //特征校验数据更新
                cpImageStorePersonValidateManager.addValidateData(Lists.newArrayList(syncPersonDTO));
            }
        }
    }

    /**
     * Only for stores not of type 1, which fail with 53013533. Removes the faces for the given
     * imageIds through the tool service and returns success once batchRemoveFace returns. The
     * whole method runs in one transaction.
     */
    @LansatecParamsValidate
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    @Override
    public LansatecResult<Boolean> batchDelete(ResaveImageStorePersonParam param, LansatecCallContext context)
            throws ServiceException {
        //图库校验
        AgImageStoreResult agImageStoreResult = checkAgImageStoreExist(param.getImageStoreId());
        if (agImageStoreResult.getType().shortValue() == 1) {
            return LansatecResult.fail("53013533", getMessage("53013533"));
        }

        CpBatchHandleFaceParam cpBatchHandleFaceParam = new CpBatchHandleFaceParam();
        cpBatchHandleFaceParam.setImageStoreId(param.getImageStoreId());
        cpBatchHandleFaceParam.setImageIds(param.getImageIds());
        cpImageStoreToolService.batchRemoveFace(cpBatchHandleFaceParam);
        return LansatecResult.success(true);
    }

    /**
     * Binds an existing, non-deleted person who has an image to a store; store lookup problems
     * return failures here instead of throwing as in save. The person's source must fit the store
     * type: a type-1 store takes only non-CAPTURE people, and any other store only CAPTURE people.
     * For example, a person created by save (source CAPTURE) bound to a type-1 store fails with
     * 53013540.
     */
    @LansatecParamsValidate
    @Override
    public LansatecResult<Boolean> bind(BindImageStorePersonParam bindParam, LansatecCallContext context) throws ServiceException {

        //图库校验
        AgImageStoreQueryParam agImageStoreQueryParam = new AgImageStoreQueryParam();
        agImageStoreQueryParam.setId(bindParam.getImageStoreId());
        LansatecResult<List<AgImageStoreResult>> agImageStoreResult = agImageStoreService.query(agImageStoreQueryParam);
        if (!agImageStoreResult.isSuccess()) {
            return LansatecResult.fail(agImageStoreResult.getCode(), agImageStoreResult.getMessage());
        }
        if (CollectionUtils.isEmpty(agImageStoreResult.getData())) {
            return LansatecResult.fail("53013502", getMessage("53013502"));
        }
        AgImageStoreResult agImageStore = agImageStoreResult.getData().get(0);

        //人员校验
        ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(bindParam.getPersonId());
        if (null == imgStorePerson || DelStatusEnum.DELETED.getCode().equals(imgStorePerson.getIsDel())) {
            return LansatecResult.fail("53013538", getMessage("53013538"));
        }

        if (StringUtils.isBlank(imgStorePerson.getImageId())) {
            return LansatecResult.fail("53013531", getMessage("53013531"));
        }

        //比较源的来源是否与图库类型匹配
        boolean typeNotMatch =
                (agImageStore.getType().shortValue() == 1 && CpPersonSourceEnum.CAPTURE.getCode().equals(imgStorePerson.getSource()))
                        || (agImageStore.getType().shortValue() != 1 && !CpPersonSourceEnum.CAPTURE.getCode().equals(imgStorePerson.getSource()));
        if (typeNotMatch) {
            return LansatecResult.fail("53013540", getMessage("53013540"));
        }

        //持久化数据库，子类对象@Transactional注解不生效
        try {
            // As in delete, any exception from the transaction or from the retry step is logged
            // and returned as failure 53013541, and only the transaction part is rolled back.
            CpImageStorePersonServiceImpl proxyObj =
                    (CpImageStorePersonServiceImpl) AopContext.currentProxy();
            proxyObj.bindTransactional(bindParam, context, agImageStore, imgStorePerson);

            //重试数据处理
            cpImageStorePersonSynManager.handleGroupPersonSynTask(agImageStore.getId());
        } catch (Exception e) {
            logger.error("bind error", e);
            return LansatecResult.fail("53013541", getMessage("53013541"));
        }

        return LansatecResult.success(true);
    }

    /**
     * Binds many people to a type-1 store and reports which IDs succeeded. The size limit, store
     * existence and store type throw ServiceException; per-person problems do not. Association
     * rows for all requested IDs are loaded up front into maps, so each per-person transaction
     * needs no further lookups.
     */
    @Override
    public LansatecResult<BatchBindImageStorePersonResult> batchBind(BatchBindImageStorePersonParam batchBindParam, LansatecCallContext context) throws ServiceException {
        // The size limit is checked only for a non-empty list.
        if (!CollectionUtils.isEmpty(batchBindParam.getPersonIds()) && batchBindParam.getPersonIds().size() > batchBindPersonNum) {
            throw new ServiceException("53013555", getMessage("53013555"));
        }

        //图库校验
        AgImageStoreQueryParam agImageStoreQueryParam = new AgImageStoreQueryParam();
        agImageStoreQueryParam.setId(batchBindParam.getImageStoreId());
        LansatecResult<List<AgImageStoreResult>> agImageStoreResult = agImageStoreService.query(agImageStoreQueryParam);
        if (!agImageStoreResult.isSuccess()) {
            throw new ServiceException(agImageStoreResult.getCode(), agImageStoreResult.getMessage());
        }
        if (CollectionUtils.isEmpty(agImageStoreResult.getData())) {
            throw new ServiceException("53013502", getMessage("53013502"));
        }
        AgImageStoreResult agImageStore = agImageStoreResult.getData().get(0);
        if (agImageStore.getType().shortValue() != 1) {
            throw new ServiceException("53013540", getMessage("53013540"));
        }

        //人员查询
        ImgStorePersonQueryDto queryPerson = new ImgStorePersonQueryDto();
        // Unknown IDs simply produce no row; only an entirely empty result fails with 53013538.
        queryPerson.setIds(batchBindParam.getPersonIds());
        List<ImgStorePerson> dbPersonList = imgStorePersonMapper.gets(queryPerson);
        if (CollectionUtils.isEmpty(dbPersonList)) {
            throw new ServiceException("53013538", getMessage("53013538"));
        }

        //查询已存在的
        GetsImageStoreAssociatedDTO includeAssociatedDTO = new GetsImageStoreAssociatedDTO();
        includeAssociatedDTO.setImageStoreId(batchBindParam.getImageStoreId());
        includeAssociatedDTO.setAssociatedObjectIds(batchBindParam.getPersonIds());
        includeAssociatedDTO.setAssociatedObjectIdType(3);
        includeAssociatedDTO.setAssociatedAction(0);
        List<IsImageStoreAssociated> includeGets = imageStoreAssociatedMapper.gets(includeAssociatedDTO);
        // Collectors.toMap throws IllegalStateException if two include rows share a person ID,
        // which stops the whole call before any binding.
        Map<String, IsImageStoreAssociated> includeMap = includeGets.stream().collect(Collectors.toMap(i -> i.getAssociatedObjectId(), i -> i));

        //查询已存在的
        GetsImageStoreAssociatedDTO excludeAssociatedDTO = new GetsImageStoreAssociatedDTO();
        excludeAssociatedDTO.setImageStoreId(batchBindParam.getImageStoreId());
        excludeAssociatedDTO.setAssociatedObjectIds(batchBindParam.getPersonIds());
        excludeAssociatedDTO.setAssociatedObjectIdType(3);
        excludeAssociatedDTO.setAssociatedAction(1);
        List<IsImageStoreAssociated> excludeGets = imageStoreAssociatedMapper.gets(excludeAssociatedDTO);
        Map<String, IsImageStoreAssociated> excludeMap = excludeGets.stream().collect(Collectors.toMap(i -> i.getAssociatedObjectId(), i -> i));

        //查询白名单库信息，用于ExpiryDate等信息设置
        GetsImageStoreAssociatedDTO includeImageStoreAssociatedDTO = new GetsImageStoreAssociatedDTO();
        // Store-level include row (object type 5, action 0). Its expiry dates and cron are the
        // fallback when a request leaves a date null and nullDateIsLongTerm is false.
        includeImageStoreAssociatedDTO.setImageStoreId(batchBindParam.getImageStoreId());
        includeImageStoreAssociatedDTO.setAssociatedObjectIdType(5);
        includeImageStoreAssociatedDTO.setAssociatedAction(0);
        List<IsImageStoreAssociated> includeImageStoreAssociatedList = imageStoreAssociatedMapper.gets(includeImageStoreAssociatedDTO);
        IsImageStoreAssociated includeImageStoreAssociated = CollectionUtils.isEmpty(includeImageStoreAssociatedList) ? null : includeImageStoreAssociatedList.get(0);

        // Shared result set filled by batchBindTransactional; a person counts as a success only
        // when its include row write reports more than zero rows.
        Set<String> successIds = new HashSet<>();
        dbPersonList.stream().forEach(dbPerson -> {
            try {
                //是否被逻辑删除
                if(Objects.equals(dbPerson.getIsDel(), DelStatusEnum.NORAML.getCode())){
                    // Logically deleted people are skipped and end up in failIds. Each person gets
                    // its own transaction through the proxy, so a failure rolls back only that
                    // person and the loop goes on.
                    CpImageStorePersonServiceImpl proxyObj = (CpImageStorePersonServiceImpl) AopContext.currentProxy();
                    proxyObj.batchBindTransactional(batchBindParam, dbPerson, includeMap, excludeMap, includeImageStoreAssociated, successIds, context);
                }
            } catch (Exception e) {
                logger.error("图库[{}]人员[{}]绑定异常:{}", batchBindParam.getImageStoreId(), dbPerson.getId(), e.getMessage());
            }
        });

        // failIds holds the requested IDs minus the successes, so skipped, unknown and failed IDs
        // are mixed together. For example, a request for [a, b, c] with b deleted and c unknown
        // gives success [a] and fail [b, c].
        List<String> failIds = new ArrayList<>(batchBindParam.getPersonIds());
        failIds.removeAll(new ArrayList<>(successIds));

        //添加下载录入任务
        cpImageStorePersonSynManager.addGroupPersonSynTask(Arrays.asList(agImageStore.getId()), new ArrayList(successIds), true);

        // A sync task for every success was queued just above, in list form with flag true. Both
        // result lists draw on a HashSet, so the order of success IDs is unspecified.
        return LansatecResult.success(new BatchBindImageStorePersonResult(new ArrayList<>(successIds), failIds));
    }

    /**
     * Upserts one person's include row (action 0) from the preloaded maps, then deletes any
     * exclude row. On update the cron is cleared before the request's list is applied, so an empty
     * list removes a former cron. With nullDateIsLongTerm false and either request date null, both
     * dates and the cron are taken from the store-level row, or set to null when there is none.
     */
    @Transactional(rollbackFor = Exception.class)
    public void batchBindTransactional(BatchBindImageStorePersonParam batchBindParam, ImgStorePerson imgStorePerson,
                                       Map<String, IsImageStoreAssociated> includeMap, Map<String, IsImageStoreAssociated> excludeMap,
                                       IsImageStoreAssociated includeImageStoreAssociated, Set<String> successIds,
                                       LansatecCallContext context) {
        //是否已存在包含资源
        int res;
        if (includeMap.containsKey(imgStorePerson.getId())) {
            IsImageStoreAssociated imageStoreAssociated = includeMap.get(imgStorePerson.getId());
            imageStoreAssociated.setLastUpdateTime(System.currentTimeMillis());
            imageStoreAssociated.setLastUpdateUserId(context.getUser().getCaller());
            imageStoreAssociated.setExpiryBeginDate(batchBindParam.getExpiryBeginDate());
            imageStoreAssociated.setExpiryEndDate(batchBindParam.getExpiryEndDate());
            imageStoreAssociated.setValidDateCron(null);
            if (!CollectionUtils.isEmpty(batchBindParam.getValidDateCron())) {
                imageStoreAssociated.setValidDateCron(JSON.toJSONString(batchBindParam.getValidDateCron()));
            }
            // For example, a begin date given, end date null and nullDateIsLongTerm false: the
            // given begin date is replaced too, by the store row's begin date.
            if (!batchBindParam.getNullDateIsLongTerm()
                    && (null == batchBindParam.getExpiryBeginDate() || null == batchBindParam.getExpiryEndDate())) {
                imageStoreAssociated.setExpiryBeginDate(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getExpiryBeginDate()).orElse(null));
                imageStoreAssociated.setExpiryEndDate(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getExpiryEndDate()).orElse(null));
                imageStoreAssociated.setValidDateCron(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getValidDateCron()).orElse(null));
            }
            res = imageStoreAssociatedMapper.updateByPrimaryKey(imageStoreAssociated);
        } else {
            //设置包含白名单资源
            IsImageStoreAssociated imageStoreAssociated = new IsImageStoreAssociated();
            imageStoreAssociated.setId(LansatecDateUtils.getUUID());
            imageStoreAssociated.setImageStoreId(batchBindParam.getImageStoreId());
            imageStoreAssociated.setAssociatedAction(0);
            imageStoreAssociated.setAssociatedObjectIdType(3);
            imageStoreAssociated.setAssociatedObjectId(imgStorePerson.getId());
            imageStoreAssociated.setCreateTime(System.currentTimeMillis());
            imageStoreAssociated.setCreateUserId(context.getUser().getCaller());
            imageStoreAssociated.setExpiryBeginDate(batchBindParam.getExpiryBeginDate());
            imageStoreAssociated.setExpiryEndDate(batchBindParam.getExpiryEndDate());
            if (!CollectionUtils.isEmpty(batchBindParam.getValidDateCron())) {
                imageStoreAssociated.setValidDateCron(JSON.toJSONString(batchBindParam.getValidDateCron()));
            }
            if (!batchBindParam.getNullDateIsLongTerm()
                    && (null == batchBindParam.getExpiryBeginDate() || null == batchBindParam.getExpiryEndDate())) {
                imageStoreAssociated.setExpiryBeginDate(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getExpiryBeginDate()).orElse(null));
                imageStoreAssociated.setExpiryEndDate(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getExpiryEndDate()).orElse(null));
                imageStoreAssociated.setValidDateCron(Optional.ofNullable(includeImageStoreAssociated).
                        map(associated -> associated.getValidDateCron()).orElse(null));
            }
            res = imageStoreAssociatedMapper.insert(imageStoreAssociated);
        }

        //是否存在排除白名单资源
        if (excludeMap.containsKey(imgStorePerson.getId())) {
            //删除排除白名单资源
            imageStoreAssociatedMapper.deleteByPrimaryKey(excludeMap.get(imgStorePerson.getId()).getId());
        }

        // res reflects only the include row write; the exclude delete's count is not checked.
        if (res > 0) {
            successIds.add(imgStorePerson.getId());
        }
    }

    /**
     * For type-1 stores, applies the same include-row upsert and exclude-row delete as
     * batchBindTransactional, looked up per call, and queues a single sync task with flag true.
     * For other stores, upserts a GroupPersonRef with save's isDel and action rules, reports the
     * change for validation, and refreshes the link's modelling fields.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindTransactional(BindImageStorePersonParam bindParam, LansatecCallContext context,
                                  AgImageStoreResult agImageStore, ImgStorePerson imgStorePerson) {
        if (agImageStore.getType().shortValue() == 1) {
            //保存包含白名单资源
            GetsImageStoreAssociatedDTO includeAssociatedDTO = new GetsImageStoreAssociatedDTO();
            includeAssociatedDTO.setImageStoreId(bindParam.getImageStoreId());
            includeAssociatedDTO.setAssociatedObjectId(bindParam.getPersonId());
            includeAssociatedDTO.setAssociatedAction(0);
            List<IsImageStoreAssociated> includeGets = imageStoreAssociatedMapper.gets(includeAssociatedDTO);

            // The same DTO is reused: store ID and action 0 stay set, while the object ID switches
            // to the store ID and type 5 to find the store-level include row used as the date
            // fallback. includeGets was read before this change, so it is unaffected.
            includeAssociatedDTO.setAssociatedObjectId(bindParam.getImageStoreId());
            includeAssociatedDTO.setAssociatedObjectIdType(5);
            List<IsImageStoreAssociated> includeImageStoreAssociateds = imageStoreAssociatedMapper.gets(includeAssociatedDTO);
            IsImageStoreAssociated includeIsAssociateds = CollectionUtils.isEmpty(includeImageStoreAssociateds) ? null : includeImageStoreAssociateds.get(0);

            if (CollectionUtils.isEmpty(includeGets)) {
                IsImageStoreAssociated imageStoreAssociated = new IsImageStoreAssociated();
                imageStoreAssociated.setId(LansatecDateUtils.getUUID());
                imageStoreAssociated.setImageStoreId(bindParam.getImageStoreId());
                imageStoreAssociated.setAssociatedAction(0);
                imageStoreAssociated.setAssociatedObjectIdType(3);
                imageStoreAssociated.setAssociatedObjectId(bindParam.getPersonId());
                imageStoreAssociated.setCreateTime(System.currentTimeMillis());
                imageStoreAssociated.setCreateUserId(context.getUser().getCaller());

                imageStoreAssociated.setExpiryBeginDate(bindParam.getExpiryBeginDate());
                imageStoreAssociated.setExpiryEndDate(bindParam.getExpiryEndDate());
                imageStoreAssociated.setValidDateCron(null);
                if (!CollectionUtils.isEmpty(bindParam.getValidDateCron())) {
                    imageStoreAssociated.setValidDateCron(JSON.toJSONString(bindParam.getValidDateCron()));
                }
                // Same fallback as in batchBind: with nullDateIsLongTerm false and either date
                // null, the dates and cron come from the store-level row, or become null.
                if (!bindParam.getNullDateIsLongTerm() && (null == bindParam.getExpiryBeginDate() || null == bindParam.getExpiryEndDate())) {
                    imageStoreAssociated.setExpiryBeginDate(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getExpiryBeginDate()).orElse(null));
                    imageStoreAssociated.setExpiryEndDate(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getExpiryEndDate()).orElse(null));
                    imageStoreAssociated.setValidDateCron(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getValidDateCron()).orElse(null));
                }

                imageStoreAssociatedMapper.insert(imageStoreAssociated);
            } else {
                IsImageStoreAssociated imageStoreAssociated = includeGets.get(0);
                imageStoreAssociated.setLastUpdateTime(System.currentTimeMillis());
                imageStoreAssociated.setLastUpdateUserId(context.getUser().getCaller());
                imageStoreAssociated.setExpiryBeginDate(bindParam.getExpiryBeginDate());
                imageStoreAssociated.setExpiryEndDate(bindParam.getExpiryEndDate());
                imageStoreAssociated.setValidDateCron(null);
                if (!CollectionUtils.isEmpty(bindParam.getValidDateCron())) {
                    imageStoreAssociated.setValidDateCron(JSON.toJSONString(bindParam.getValidDateCron()));
                }
                if (!bindParam.getNullDateIsLongTerm() && (null == bindParam.getExpiryBeginDate() || null == bindParam.getExpiryEndDate())) {
                    imageStoreAssociated.setExpiryBeginDate(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getExpiryBeginDate()).orElse(null));
                    imageStoreAssociated.setExpiryEndDate(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getExpiryEndDate()).orElse(null));
                    imageStoreAssociated.setValidDateCron(Optional.ofNullable(includeIsAssociateds).map(associated -> associated.getValidDateCron()).orElse(null));
                }

                imageStoreAssociatedMapper.updateByPrimaryKey(imageStoreAssociated);
            }

            //删除排除白名单资源
            GetsImageStoreAssociatedDTO excludeAssociatedDTO = new GetsImageStoreAssociatedDTO();
            excludeAssociatedDTO.setImageStoreId(bindParam.getImageStoreId());
            excludeAssociatedDTO.setAssociatedObjectId(bindParam.getPersonId());
            excludeAssociatedDTO.setAssociatedAction(1);
            List<IsImageStoreAssociated> excludeGets = imageStoreAssociatedMapper.gets(excludeAssociatedDTO);
            if (!CollectionUtils.isEmpty(excludeGets)) {
                imageStoreAssociatedMapper.deleteByPrimaryKey(excludeGets.get(0).getId());
            }

            //添加下载录入任务
            cpImageStorePersonSynManager.addGroupPersonSynTask(agImageStore.getId(), imgStorePerson.getId(), true);
        } else {
            //普通人员库
            SyncPersonDTO syncPersonDTO = new SyncPersonDTO();
            syncPersonDTO.setImageStoreId(agImageStore.getId());
            syncPersonDTO.setImageId(imgStorePerson.getImageId());

            QueryGroupPersonDTO groupPersonDTO = new QueryGroupPersonDTO();
            groupPersonDTO.setImageStoreId(bindParam.getImageStoreId());
            groupPersonDTO.setPersonId(bindParam.getPersonId());
            List<GroupPersonRef> queryResult = groupPersonRefMapper.query(groupPersonDTO);
            logger.info("bind接口service 查询GroupPersonRef：{}", JSONObject.toJSONString(queryResult));

            GroupPersonRef groupPersonRef = new GroupPersonRef();
            long time = System.currentTimeMillis();

            // No link yet: a new one is inserted with action 0 and the caller as creator, even if
            // its isDel ends up DELETED.
            if (CollectionUtils.isEmpty(queryResult)) {
                syncPersonDTO.setAction(0);

                //人员关联新增
                groupPersonRef.setId(LansatecDateUtils.getUUID());
                groupPersonRef.setImageStoreId(agImageStore.getId());
                groupPersonRef.setPersonId(imgStorePerson.getId());
                groupPersonRef.setExpiryBeginDate(bindParam.getExpiryBeginDate());
                groupPersonRef.setExpiryEndDate(bindParam.getExpiryEndDate());
                groupPersonRef.setStatus(checkGroupPersonStatus(bindParam.getExpiryBeginDate(), bindParam.getExpiryEndDate()));
                groupPersonRef.setCreateTime(time);
                groupPersonRef.setLastUpdateTime(time);
                groupPersonRef.setCreateUserId(context.getUser().getCaller());
                groupPersonRef.setLastUpdateUserId(context.getUser().getCaller());

                if (0 == groupPersonRef.getStatus().shortValue()) {
                    groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
                } else {
                    groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
                }

                groupPersonRefMapper.insert(groupPersonRef);
            } else {
                groupPersonRef = queryResult.get(0);
                // As in save(), the old state here is the ref's own isDel. The same 0 / -1 / 1
                // action rule is used.
                Short oldIsDel = groupPersonRef.getIsDel();

                syncPersonDTO.setOldExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
                syncPersonDTO.setOldExpiryEndDate(groupPersonRef.getExpiryEndDate());
                groupPersonRef.setExpiryBeginDate(bindParam.getExpiryBeginDate());
                groupPersonRef.setExpiryEndDate(bindParam.getExpiryEndDate());
                groupPersonRef.setStatus(checkGroupPersonStatus(bindParam.getExpiryBeginDate(), bindParam.getExpiryEndDate()));
                groupPersonRef.setLastUpdateTime(time);
                groupPersonRef.setLastUpdateUserId(context.getUser().getCaller());

                if (0 == groupPersonRef.getStatus().shortValue()) {
                    groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
                } else {
                    groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
                }

                //根据原人员数据是否逻辑删除、失效状态更新以及本次更新的人员失效状态，判定action值
                if (DelStatusEnum.DELETED.getCode().shortValue() == oldIsDel.shortValue()
                        && DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                    syncPersonDTO.setAction(0);
                } else if (DelStatusEnum.NORAML.getCode().shortValue() == oldIsDel.shortValue()
                        && DelStatusEnum.DELETED.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                    syncPersonDTO.setAction(-1);
                } else {
                    syncPersonDTO.setAction(1);
                }

                groupPersonRefMapper.updateByPrimaryKey(groupPersonRef);
            }

            syncPersonDTO.setGroupPersonRefId(groupPersonRef.getId());
            syncPersonDTO.setNewExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
            syncPersonDTO.setNewExpiryEndDate(groupPersonRef.getExpiryEndDate());

            //特征校验数据更新
            cpImageStorePersonValidateManager.addValidateData(Lists.newArrayList(syncPersonDTO));
            // Modelling fields for this person's link default to group status MODEL_WAIT. For a
            // NORMAL link, the time and info reported by searchFace are added; a failed or empty
            // search leaves them unset on the parameter.
            GroupPersonRef groupPersonRefParam = new GroupPersonRef();
            groupPersonRefParam.setImageStoreId(agImageStore.getId());
            groupPersonRefParam.setGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
            if (DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                CpSearchFaceParam param = new CpSearchFaceParam();
                param.setImageStoreId(agImageStore.getId());
                param.setImageIds(imgStorePerson.getImageId());
                LansatecResult<SearchFaceResult> imageRefQueryResult = cpImageStoreToolService.searchFace(param);
                logger.info("图库人员新增或更新查询图片信息：{}", JSONObject.toJSONString(imageRefQueryResult));
                if (imageRefQueryResult.isSuccess() && null != imageRefQueryResult.getData()) {
                    groupPersonRefParam.setGroupTime(imageRefQueryResult.getData().getTime());
                    groupPersonRefParam.setErrorMessage(imageRefQueryResult.getData().getInfo());
                    if (imageRefQueryResult.getData().getResult().intValue() == 0) {
                        groupPersonRefParam.setGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
                    }
                }
            }
            groupPersonRefMapper.updateImageData(groupPersonRefParam, Lists.newArrayList(imgStorePerson.getId()));
        }
    }

    /**
     * PageHelper.startPage and orderBy apply only to the next query run on this thread, so the
     * mapper call must remain the first query after them; the returned Page then carries the total
     * count.
     */
    @Override
    public LansatecResult<LansatecPageAble<ImageStorePersonResult>> page(QueryImageStorePersonParam queryParam, LansatecCallContext context) {

        Page<Object> pageInfo = PageHelper.startPage(queryParam.getCurrentPage(), queryParam.getRowsOfPage());
        PageHelper.orderBy("pr.CREATE_TIME DESC");

        List<GroupPersonPageResultDTO> personPage;
        // isElevator 0 selects personPageByIsElevatorTwo, any other non-null value selects
        // personPageByIsElevatorOne, and null selects the plain personPage.
        if (!ObjectUtils.isEmpty(queryParam.getIsElevator()) && queryParam.getIsElevator().intValue() == 0) {
            personPage = groupPersonRefMapper.personPageByIsElevatorTwo(BeanCopyUtils.copyProperties(queryParam, GroupPersonPageParamDTO.class));
        } else if (!ObjectUtils.isEmpty(queryParam.getIsElevator())) {
            personPage = groupPersonRefMapper.personPageByIsElevatorOne(BeanCopyUtils.copyProperties(queryParam, GroupPersonPageParamDTO.class));
        } else {
            personPage = groupPersonRefMapper.personPage(BeanCopyUtils.copyProperties(queryParam, GroupPersonPageParamDTO.class));
        }

        List<ImageStorePersonResult> resultList = Lists.newArrayListWithCapacity(personPage.size());
        for (GroupPersonPageResultDTO dto : personPage) {
            ImageStorePersonResult result = BeanCopyUtils.copyProperties(dto, ImageStorePersonResult.class);

            if (StringUtils.isNotBlank(result.getComparePicture())) {
                result.setComparePicture(result.getComparePicture());
            }
            // Status normalisation: null becomes 0, and 0 with expiryStatus 1 becomes 1. Statuses
            // 0 to 3 then have their error message blanked, so only other statuses show one. For
            // example, status null with expiryStatus 1 goes 0, then 1, and the message is cleared.
            // expiryStatus is unboxed, so it must not be null.
            if (result.getStatus() == null) {
                result.setStatus((short) 0);
            }
            if (1 == result.getExpiryStatus().shortValue() && 0 == result.getStatus().shortValue()) {
                result.setStatus((short) 1);
            }
            if (0 == result.getStatus().shortValue() || 1 == result.getStatus().shortValue()
                    || 2 == result.getStatus().shortValue() || 3 == result.getStatus().shortValue()) {
                result.setErrorMessage("");
            }
            // The bind paths store validDateCron as JSON text, which is turned back into a list of
            // strings for the result.
            result.setValidDateCron(JsonUtils.toStrList(dto.getValidDateCron()));
            resultList.add(result);
        }

        // Page number and size echo the request; the total comes from PageHelper's Page.
        return LansatecResult.success(new LansatecPageAble<>(resultList,
                new LansatecPageInfo(queryParam.getCurrentPage(), queryParam.getRowsOfPage()), pageInfo.getTotal()));

    }

    /**
     * Decodes a base64 image into a stream, resizes and uploads it, and returns the stored path;
     * try-with-resources closes the stream. A ServiceException keeps its code and message, and any
     * other exception becomes 53013211.
     */
    @Override
    public String uploadBase64File(String imageBase64) throws ServiceException {
        try (InputStream imageIs = FileUtil.base64ToInputStream(imageBase64)) {
            return uploadInputStream(imageIs);
        } catch (ServiceException se) {
            logger.error("图片保存service异常,code:[{}], message:[{}]", se.getCode(), se.getMessage());
            throw new ServiceException(se.getCode(), se.getMessage());
        } catch (Exception e) {
            logger.error("图片保存未知异常", e);
            throw new ServiceException("53013211", getMessage("53013211"));
        }
    }

    /**
     * Downloads the referenced file from file storage and re-uploads it resized, so the returned
     * path is a new stored path rather than the one passed in. A storage exception keeps its code
     * and message; other exceptions become 53013211.
     */
    private String uploadUrlFile(String comparePicture) throws ServiceException {
        String comparePictureUrl = comparePicture;
        // The picture must contain "?path=". Only the text between the first and any second
        // occurrence is used, so "prefix?path=x/y.jpg" gives "x/y.jpg". Without the marker, a
        // ServiceException with code 53013211 is thrown.
        String[] comparePictureParts = comparePictureUrl.split("\\?path=");
        if (comparePictureParts.length < 2) {
            throw new ServiceException("53013211", getMessage("53013211"));
        }
        comparePicture = comparePictureParts[1];
        try (InputStream imageIs = fileStorageManager.fileDownloadStream(comparePicture)) {
            return uploadInputStream(imageIs);
        } catch (DavinciServiceException se) {
            logger.error("图片保存service异常,code:[{}], message:[{}]", se.getCode(), se.getMessage());
            throw new ServiceException(se.getCode(), se.getMessage());
        } catch (Exception e) {
            logger.error("图片保存未知异常", e);
            throw new ServiceException("53013211", getMessage("53013211"));
        }
    }

    /**
     * Reads the whole stream into memory, resizes it, and uploads it under a fresh UUID name,
     * returning the path given by the upload result. A null from the resizer fails with 53013210,
     * and a failed upload with the upload's own code. The caller owns and closes the stream.
     */
    private String uploadInputStream(InputStream imageIsParam) throws ServiceException, IOException {
        //裁剪图片大小
        byte[] bytes = openCvUtils.resizeImageBytes(IOUtils.toByteArray(imageIsParam));

        if (bytes != null) {
            LansatecResult<String> uploadResult = personFileService.upload(LansatecDateUtils.getUUID(), bytes);

            if (uploadResult.isSuccess()) {
                return uploadResult.getData();
            } else {
                throw new ServiceException(uploadResult.getCode(), uploadResult.getMessage());
            }
        } else {
            throw new ServiceException("53013210", getMessage("53013210"));
        }
    }

    /**
     * Store lookup shared by save, delete and batchDelete. A failed query rethrows with its own
     * code, an empty result throws 53013502, and otherwise the first store is returned.
     */
    private AgImageStoreResult checkAgImageStoreExist(String imageStoreId) throws ServiceException {
        AgImageStoreQueryParam imageStoreQueryParam = new AgImageStoreQueryParam();
        imageStoreQueryParam.setId(imageStoreId);
        LansatecResult<List<AgImageStoreResult>> imageStoreQueryResult = agImageStoreService.query(imageStoreQueryParam);
        if (!imageStoreQueryResult.isSuccess()) {
            throw new ServiceException(imageStoreQueryResult.getCode(), imageStoreQueryResult.getMessage());
        }

        if (CollectionUtils.isEmpty(imageStoreQueryResult.getData())) {
            throw new ServiceException("53013502", getMessage("53013502"));
        }

        return imageStoreQueryResult.getData().get(0);
    }

    /**
     * Called by save before uploading a replacement image. A missing person throws 53013538, and a
     * person without an imageId needs nothing removed. The face mapping in the store is removed
     * before the image itself, and either failure is only logged so the update goes on.
     */
    private void deletePersonImage(String imageStoreId, String personId, LansatecCallContext context) throws ServiceException {
        ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(personId);
        if (imgStorePerson == null) {
            throw new ServiceException("53013538", getMessage("53013538"));
        }

        if (StringUtils.isNotBlank(imgStorePerson.getImageId())) {
            //解除图库映射
            CpHandleFaceParam cpHandleFaceParam = new CpHandleFaceParam();
            cpHandleFaceParam.setImageStoreId(imageStoreId);
            cpHandleFaceParam.setImageId(imgStorePerson.getImageId());
            LansatecResult<HandleFaceResult> deleteResult = cpImageStoreToolService.removeFace(cpHandleFaceParam);
            if (!deleteResult.isSuccess()) {
                logger.warn("人员图片更新，原关联删除失败，result:[{}]", JSONObject.toJSONString(deleteResult));
            }

            //删除原始图片
            AgImageKeyParam imageKeyParam = new AgImageKeyParam();
            imageKeyParam.setImageId(imgStorePerson.getImageId());
            LansatecResult<Boolean> imageDeleteResult = agImageService.deleteImage(imageKeyParam, context);
            if (!imageDeleteResult.isSuccess()) {
                logger.warn("人员图片更新，原图片删除失败，result:[{}]", JSONObject.toJSONString(imageDeleteResult));
            }
        }
    }

    /**
     * Copies matching properties of the request onto the update parameter and returns the image
     * store image service's result as it is; nothing is written locally.
     */
    @Override
    public LansatecResult<Boolean> reSaveToRepo(ResaveImageStorePersonParam resaveParam, LansatecCallContext context) throws ServiceException {
        AgImageStoreImageUpdateParam imageUpdateParam = new AgImageStoreImageUpdateParam();
        BeanCopyUtils.copyProperties(resaveParam, imageUpdateParam);
        imageUpdateParam.setStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());  //状态更新为待建模
        return agImageStoreImageService.update(imageUpdateParam, context);
    }

    /**
     * Marks every link of the store that belongs to the selected people as updated, resets their
     * device sync logs to NOT_PULL, then notifies devices of a change to that one store. People
     * come from organizations, labels and explicit IDs combined. An empty person or link set
     * returns success without writes. All batches share one transaction, so a failure in any call
     * rolls back the earlier batches.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    @Override
    public LansatecResult<Boolean> updateGroupPersonRef(UpdateGroupPersonRefParam param, LansatecCallContext context) throws ServiceException {

        // Null ID lists become empty lists before reaching the mappers. The combined list may hold
        // duplicates, which are collapsed only later, at link-ID level.
        List<String> orgPersonIds = imgStoreOrganizationMapper.getPersonByOrgId(Optional.ofNullable(param.getOrganizationIds()).orElse(new ArrayList<>()));
        List<String> labelPersonIds = imgStoreLabelMapper.getPeronByLabelId(Optional.ofNullable(param.getLabelIds()).orElse(new ArrayList<>()));
        List<String> personIdList = new ArrayList<>();
        personIdList.addAll(orgPersonIds);
        personIdList.addAll(labelPersonIds);
        personIdList.addAll(Optional.ofNullable(param.getPersonIds()).orElse(new ArrayList<>()));
        if (CollectionUtils.isEmpty(personIdList)){
            logger.warn("CpImageStorePersonService updateGroupPersonRef,关联人员为空");
            return LansatecResult.success(true);
        }

        GroupPersonRef query = new GroupPersonRef();
        query.setImageStoreId(param.getImageStoreId());
        List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.selectByCondition(query,personIdList);
        if (CollectionUtils.isEmpty(groupPersonRefList)){
            logger.warn("CpImageStorePersonService updateGroupPersonRef,图库人员为空");
            return LansatecResult.success(true);
        }

        Long currentTime = System.currentTimeMillis();
        //按100条分批更新图库人员关联状态
        Set<String> groupPersonIdSet = groupPersonRefList.stream().map(GroupPersonRef :: getId).collect(Collectors.toSet());
        List<String> groupPersonIds = new ArrayList<>(groupPersonIdSet);
        // Batches of 100 link IDs: for example, 250 links give batches of 100, 100 and 50, and
        // each batch is passed once to the link update and once to the sync log update.
        List<List<String>> groupPersonIdPartition = Lists.partition(groupPersonIds,100);

        // Only lastUpdateTime is set on the update template, and every batch reuses the same
        // object and timestamp.
        GroupPersonRef updateGroupPerson = new GroupPersonRef();
        updateGroupPerson.setLastUpdateTime(currentTime);
        groupPersonIdPartition.stream().forEach(partition ->groupPersonRefMapper.updateStatusByIds(updateGroupPerson,new HashSet<>(partition)));

        // Code and error message are set to empty strings together with the NOT_PULL status, so
        // earlier errors are not kept on the reset rows.
        DevicePersonSyncLog updateSyncLog = new DevicePersonSyncLog();
        updateSyncLog.setStatus(SyncStatusEnum.NOT_PULL.getValue());
        updateSyncLog.setCode("");
        updateSyncLog.setErrorMessage("");
        updateSyncLog.setLastUpdateTime(currentTime);
        updateSyncLog.setUpdateInfo("更新图库人员信息,更新同步记录状态:设备未拉取");
        groupPersonIdPartition.stream().forEach(partition ->devicePersonSyncLogMapper.updateByGroupRefIds(updateSyncLog,new HashSet<>(partition)));

        //通知设备图库变更
        Set<String> changeGroupIds = new HashSet<>();
        changeGroupIds.add(param.getImageStoreId());
        // Devices are notified of this single store while the transaction is still open, so an
        // exception here also rolls back the updates above.
        cpImageStoreSyncManager.sendChangeToDevice(changeGroupIds, false);

        return LansatecResult.success(true);
    }

}
