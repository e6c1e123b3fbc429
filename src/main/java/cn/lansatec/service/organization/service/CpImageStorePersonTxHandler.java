/*
 * Keeps person-to-image-store relation rows, their device sync log entries and the face entries
 * held by the image store tool service in step. handleImageStoreChange inserts new relations in
 * batches, updates changed ones one by one and logically deletes removed ones in slices, returning
 * one SyncPersonDTO per touched relation to the caller. Face registration is a separate path:
 * handleImageStoreImageChange and the executeHandleGroupFace scan call addFace or removeFace, then
 * record the outcome on the relation through updateGroupPersonRef using group statuses such as
 * MODEL_WAIT and MODEL_COMPLETED. Both delete paths take the last-update user from a context
 * captured once at startup and shared by every call.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.common.enums.GroupModelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgFeatureExtractParam;
import cn.lansatec.client.aggregate.group.result.AgFeatureExtractResult;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.client.organization.result.HandleFaceResult;
import cn.lansatec.client.organization.service.store.param.CpHandleFaceParam;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.DelGroupPersonDTO;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.GroupPersonRefDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.SyncPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springside.modules.utils.Collections3;

@Component
public class CpImageStorePersonTxHandler extends AbstractImagStoreService {

    /**
     * Must be zero or more because it is also used as an ArrayList capacity; with 0 every relation
     * is inserted on its own, and with the default 100 a list of 250 relations goes out as 100,
     * 100 and 50.
     */
    @Value("${lansatec.imagestore.person.sync.batchsize:100}")
    private int batchSize; // 数据库分批插入数据的批量
    /**
     * Passed to Guava Lists.partition, which rejects values below 1; each slice drives one logical
     * delete and one sync log update.
     */
    @Value("${lansatec.imagestore.person.sync.del.batchsize:100}")
    private int delBatchSize; // 分批删除图库人员关联的批量

    @Resource
    private CpImageStoreToolService cpImageStoreToolService;
    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;
    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;
    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;

    private LansatecCallContext context;

    /**
     * Runs once after injection and fills context, which the two delete paths read the caller id
     * from; the bean is a singleton, so all calls share it.
     */
    @PostConstruct
    public void init() {
        context = getLansatecContext();
    }

    /**
     * 图库信息变更，处理图库人员关系的新增、变更和删除
     *
     * @param waitSyncImageStore 待同步人员图库信息
     * @param personIdsNeedAdd   新增图库人员关系信息
     * @param personIdsNeedUpdate 变更图库人员关系信息
     * @param personIdsNeedDelete 删除图库人员关系信息
     * @return 同步人员信息列表
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public List<SyncPersonDTO> handleImageStoreChange(AgImageStoreResult waitSyncImageStore,
                                                      List<GroupPersonRef> personIdsNeedAdd,
                                                      List<GroupPersonRef> personIdsNeedUpdate,
                                                      List<GroupPersonRef> personIdsNeedDelete) {

        List<SyncPersonDTO> resultList = new ArrayList<>();
        // 1、处理图库新增人员关系，不需要标记删除
        logger.info("CpImageStorePersonUpdateTask，处理新增人员start");
        // Add results come first, then updates, then deletes, so the returned list keeps that
        // order; when called through the Spring proxy, any exception rolls back all three steps
        // together.
        resultList.addAll(handleImageStorePersonChange(personIdsNeedAdd, true));
        logger.info("CpImageStorePersonUpdateTask，处理新增人员end");

        // 2、处理图库变更人员关系，不需要标记删除
        logger.info("CpImageStorePersonUpdateTask，处理更新人员start");
        resultList.addAll(handleImageStorePersonChange(personIdsNeedUpdate, false));
        logger.info("CpImageStorePersonUpdateTask，处理更新人员end");

        // 3、处理图库删除人员关系
        logger.info("CpImageStorePersonUpdateTask，处理删除人员start");
        // Delete DTOs carry action -1, take the old expiry dates from the passed relation and
        // leave the new dates null; they are built before the rows are logically deleted below.
        for (GroupPersonRef delGroupPersonRef : personIdsNeedDelete) {
            resultList.add(generateDelSyncPersonDTO(delGroupPersonRef, -1, delGroupPersonRef.getExpiryBeginDate(), delGroupPersonRef.getExpiryEndDate()));
        }
        // Only person ids are passed on, and the delete is scoped by the store id of
        // waitSyncImageStore, not by relation ids.
        handleImageStorePersonDelete(waitSyncImageStore.getId(), personIdsNeedDelete.stream().map(GroupPersonRef::getPersonId).collect(Collectors.toList()));
        logger.info("CpImageStorePersonUpdateTask，处理删除人员end");
        return resultList;
    }

    /**
     * 删除人员，调用接口去除人员与所有图库的关系
     *
     * @param imgStorePerson       待删除人员信息
     * @param imageStoreIdsNeedDelete 已关联的图库id
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void handlePersonDelete(ImgStorePerson imgStorePerson, Set<String> imageStoreIdsNeedDelete) {
        deletePersonFromImageStores(imgStorePerson, imageStoreIdsNeedDelete);
    }

    /**
     * 处理图库与人员关系更改
     * 1. 新增：分批插入图库人员关系
     * 2. 修改：逐条更新图库人员关系，并更新同步记录状态
     */
    private List<SyncPersonDTO> handleImageStorePersonChange(List<GroupPersonRef> changePersonIds, boolean add) {
        // Returns an empty list for empty input; otherwise both branches yield one SyncPersonDTO
        // per relation, in input order.
        List<SyncPersonDTO> syncPersonList = new ArrayList<>();

        if (Collections3.isEmpty(changePersonIds)) {
            return syncPersonList;
        }
        if (add) {
            // 新增
            List<GroupPersonRef> groupPersonRefList = new ArrayList<>(batchSize);
            // Counts rows in the pending list and is reset after each flush, so it always matches
            // groupPersonRefList.size().
            int total = 0; // 初始新增的数据数量
            for (GroupPersonRef changePersonId : changePersonIds) {
                // The helper mutates and returns the input object itself, so the caller's list
                // also gets the new id, timestamps and isDel.
                GroupPersonRef addGroupPersonRef = generateGroupPersonRefAdd(changePersonId);
                // Add DTOs carry action 0 and no old expiry dates; the image id comes from the
                // person row, not from the relation.
                SyncPersonDTO addSyncPersonDTO = generateSyncPersonDTO(addGroupPersonRef, 0, null, null);
                // Without an image the model status is 0 because there is nothing to register;
                // with one it becomes MODEL_WAIT, which the executeHandleGroupFace scan picks up
                // for normal relations.
                if (StringUtils.isEmpty(addSyncPersonDTO.getImageId())) {
                    syncPersonList.add(addSyncPersonDTO);
                    addGroupPersonRef.resetGroupStatus((short) 0);
                } else {
                    syncPersonList.add(addSyncPersonDTO);
                    addGroupPersonRef.resetGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
                }
                // 批量新增数据
                groupPersonRefList.add(addGroupPersonRef);
                total++;
                // Flushes as soon as the batch is full; e.g. with batchSize 100 the 100th and
                // 200th relations trigger inserts and the rest is left for the final insert.
                if (total >= batchSize) {
                    groupPersonRefMapper.batchInsert(groupPersonRefList);
                    groupPersonRefList = new ArrayList<>(batchSize);
                    total = 0; // 初始新增的数据数量
                }
            }
            // 不足一批次的进行插入处理
            if (!CollectionUtils.isEmpty(groupPersonRefList)) {
                groupPersonRefMapper.batchInsert(groupPersonRefList);
            }
        } else {
            // 变更
            // 考虑老数据情况，状态为空时默认为正常
            for (GroupPersonRef changePersonId : changePersonIds) {
                // Read before generateGroupPersonRefMod, which overwrites isDel from status; it
                // must not be null, since shortValue is called on it below.
                Short oldIsDel = changePersonId.getIsDel();
                // 修改单条数据
                GroupPersonRef modGroupPersonRef = generateGroupPersonRefMod(changePersonId);
                // 0 从非正常到正常，-1 从正常到非正常，1 其他
                int personAction = 0;
                // Trace: old isDel DELETED with status 0 gives action 0 (re-add); old NORMAL with
                // status 2 gives -1 (logical delete); old NORMAL with status 0, or old DELETED
                // with a non-zero status, gives 1.
                if (DelStatusEnum.DELETED.getCode().shortValue() == oldIsDel.shortValue() && DelStatusEnum.NORAML.getCode().shortValue() == modGroupPersonRef.getIsDel().shortValue()) {
                    //从非正常到正常，发送新增
                    personAction = 0;
                } else if (DelStatusEnum.NORAML.getCode().shortValue() == oldIsDel.shortValue() && DelStatusEnum.DELETED.getCode().shortValue() == modGroupPersonRef.getIsDel().shortValue()) {
                    // 从正常到非正常，发送逻辑删除
                    personAction = -1;
                } else {
                    personAction = 1;
                }
                SyncPersonDTO modSyncPersonDTO = generateSyncPersonDTO(modGroupPersonRef, personAction, modGroupPersonRef.getOldExpiryBeginDate(), modGroupPersonRef.getOldExpiryEndDate());
                // 更新前后均为正常
                boolean flag = (personAction == 1 && DelStatusEnum.NORAML.getCode().shortValue() == modGroupPersonRef.getIsDel().shortValue() && DelStatusEnum.NORAML.getCode().shortValue() == oldIsDel.shortValue());
                logger.debug("CpImageStorePersonUpdateTask handleImageStorePersonChange mod flag: {}", flag);
                // When flag is true and an image exists, the group status is left as received, so
                // a face that is already registered is not queued again.
                if (StringUtils.isEmpty(modSyncPersonDTO.getImageId())) {
                    // 无图片时模型状态置为0
                    modGroupPersonRef.resetGroupStatus((short) 0);
                } else if (!flag) {
                    // 非前后均正常的情况要标记模型重新生成
                    modGroupPersonRef.resetGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
                }
                modGroupPersonRef.setExpiryBeginDateStatus(0);
                modGroupPersonRef.setExpiryEndDateStatus(0);
                syncPersonList.add(modSyncPersonDTO);
                // Non-quiet changes write the whole row so isDel, group status and the reset
                // expiry statuses all land; quiet changes go through the selective update.
                if (!flag) {
                    // 全字段更新
                    groupPersonRefMapper.updateByPrimaryKey(modGroupPersonRef);
                } else {
                    // 只更新非空字段
                    groupPersonRefMapper.updateByPrimaryKeySelective(modGroupPersonRef);
                }
                /**
                 * 更新图库人员信息,更新同步记录状态:设备未拉取
                 */
                DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
                // Every sync log entry for this relation goes back to NOT_PULL with code and error
                // cleared, stamped with the relation's new lastUpdateTime.
                dto.setGroupPersonRefId(modGroupPersonRef.getId());
                dto.setStatus(SyncStatusEnum.NOT_PULL.getValue());
                dto.setCode("");
                dto.setErrorMessage("");
                dto.setLastUpdateTime(modGroupPersonRef.getLastUpdateTime());
                dto.setUpdateInfo("更新图库人员信息,更新同步记录状态:设备未拉取");
                int res = devicePersonSyncLogMapper.updateStatusByGroupPersonRef(dto);
                logger.debug("更新图库人员信息[{}],更新[{}]条同步记录状态为未拉取", modGroupPersonRef.getId(), res);
            }
        }
        return syncPersonList;
    }

    /**
     * 修改人员图库关系，生成同步人员信息
     */
    public SyncPersonDTO handleImageStorePersonUpdate(GroupPersonRef groupPersonRef, String oldImageId) {
        // 修改单条数据
        GroupPersonRef modGroupPersonRef = generateGroupPersonRefMod(groupPersonRef);
        // Always writes the full row; the action and group status depend on whether an old image
        // id was given.
        SyncPersonDTO result;
        // An empty oldImageId means the person had no image before, so the change is reported as
        // an add (action 0); otherwise as an update (action 1) carrying the old image id.
        if (StringUtils.isEmpty(oldImageId)) {
            // add情况
            result = generateSyncPersonDTO(modGroupPersonRef, 0, modGroupPersonRef.getOldExpiryBeginDate(), modGroupPersonRef.getOldExpiryEndDate());
            if (!StringUtils.isEmpty(result.getImageId())) {
                modGroupPersonRef.resetGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
            }
        } else {
            // 修改情况
            result = generateSyncPersonDTO(modGroupPersonRef, 1, modGroupPersonRef.getOldExpiryBeginDate(), modGroupPersonRef.getOldExpiryEndDate());
            result.setOldImageId(oldImageId);
            // Re-registration is queued only when the image really changed; e.g. old "a" and new
            // "a" keeps the group status as passed in, old "a" and new "b" sets MODEL_WAIT.
            if (!StringUtils.isEmpty(result.getImageId()) && !oldImageId.equals(result.getImageId())) {
                modGroupPersonRef.resetGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
            }
        }
        // 无图片时模型状态置为0
        if (StringUtils.isEmpty(result.getImageId())) {
            modGroupPersonRef.resetGroupStatus((short) 0);
        }
        // 修改关系
        groupPersonRefMapper.updateByPrimaryKey(modGroupPersonRef);
        /**
         * 更新同步记录的最后更新时间
         */
        DevicePersonSyncLogDTO syncLogDTO = new DevicePersonSyncLogDTO();
        // Only the sync log's last update time is refreshed here; the sync status is left as it
        // is, unlike the update branch of handleImageStorePersonChange.
        syncLogDTO.setGroupPersonRefIds(Arrays.asList(modGroupPersonRef.getId()));
        syncLogDTO.setLastUpdateTime(modGroupPersonRef.getLastUpdateTime());
        devicePersonSyncLogMapper.updateLastTimeByGroupPersonRef(syncLogDTO);
        return result;
    }

    /**
     * 分批逻辑删除图库人员关系，并更新同步记录状态
     *
     * @param imageStoreId    图库id
     * @param changePersonIds 删除图库人员id
     */
    private void handleImageStorePersonDelete(String imageStoreId, List<String> changePersonIds) {

        // Nothing is written for empty input, so no sync log rows change either.
        if (Collections3.isEmpty(changePersonIds)) {
            return;
        }
        // 1. 逻辑删除GroupPersonRef
        DelGroupPersonDTO deleteParam = new DelGroupPersonDTO();
        deleteParam.setImageStoreId(imageStoreId);
        // One timestamp is shared by the relation delete and the sync log update, so both record
        // the same last update time.
        deleteParam.setLastUpdateTime(System.currentTimeMillis());
        deleteParam.setLastUpdateUserId(context.getUser().getCaller());
        deleteParam.setExpiryBeginDateStatus(0);
        deleteParam.setExpiryEndDateStatus(0);
        /**
         * 更新图库人员信息,更新同步记录状态:设备未拉取
         */
        DevicePersonSyncLogDTO devicePersonSyncLogDTO = new DevicePersonSyncLogDTO();
        devicePersonSyncLogDTO.setImageStoreId(imageStoreId);
        devicePersonSyncLogDTO.setStatus(SyncStatusEnum.NOT_PULL.getValue());
        devicePersonSyncLogDTO.setCode("");
        devicePersonSyncLogDTO.setErrorMessage("");
        devicePersonSyncLogDTO.setLastUpdateTime(deleteParam.getLastUpdateTime());
        devicePersonSyncLogDTO.setUpdateInfo("删除人员,更新同步记录状态:设备未拉取");
        devicePersonSyncLogDTO.setIsDel((int)DelStatusEnum.DELETED.getCode());

        //分批删除
        List<List<String>> partition = Lists.partition(changePersonIds, delBatchSize);
        for (List<String> list : partition) {
            // Both DTOs are reused across slices and only personIds changes, so every slice
            // carries the same timestamp and caller.
            deleteParam.setPersonIds(list);
            devicePersonSyncLogDTO.setPersonIds(list);
            // 逻辑删除人员，涉及更新人员 更新时间
            groupPersonRefMapper.logicDeleteExpireNullByParam(deleteParam);
            int res = devicePersonSyncLogMapper.updateStatusByCondition(devicePersonSyncLogDTO);
            logger.debug("删除人员,更新[{}]条同步记录,图库Id:[{}],人员Id列表[{}]", res, imageStoreId, JSON.toJSONString(list));
        }
    }

    /**
     * 人员删除，调用接口去除人员与所有图库的关系
     */
    private void deletePersonFromImageStores(ImgStorePerson imgStorePerson, Set<String> imageStoreIdsNeedDelete) {
        // One call logically deletes the person's relations in every listed store, keyed by person
        // id and the store id set.
        if (!CollectionUtils.isEmpty(imageStoreIdsNeedDelete)) {
            // 1.1逻辑删除GroupPersonRef
            DelGroupPersonDTO deleteParam = new DelGroupPersonDTO();
            deleteParam.setPersonId(imgStorePerson.getId());
            deleteParam.setImageStoreIds(imageStoreIdsNeedDelete);
            deleteParam.setLastUpdateTime(System.currentTimeMillis());
            deleteParam.setLastUpdateUserId(context.getUser().getCaller());
            groupPersonRefMapper.logicDeleteExpireNullByParam(deleteParam);
        }
        // 1.2删除相关图库的图片
        for (String deleteImageStoreId : imageStoreIdsNeedDelete) {
            handleImageStoreImageChange(deleteImageStoreId, Sets.newHashSet(imgStorePerson.getImageId()), false);
        }
    }

    /**
     * 图库图片变更
     *
     * @param imageStoreId   图库id
     * @param changeImageIds 图库内图片ids
     * @param add            true新增，false删除
     */
    @Async("handleImageTaskExecutor") // 调用CP接口，异步处理
    public void handleImageStoreImageChange(String imageStoreId, Set<String> changeImageIds, boolean add) {
        // Returns at once when there are no image ids.
        if (Collections3.isEmpty(changeImageIds)) {
            return;
        }

        List<String> changeImageList = new ArrayList<>(changeImageIds);
        if (add) {
            // One param object is reused and only its image id changes; the stream is sequential,
            // so each tool call sees the id set just before it.
            CpHandleFaceParam handleFaceParam = new CpHandleFaceParam();
            handleFaceParam.setImageStoreId(imageStoreId);
            changeImageList.stream().forEach(imageId -> {
                try {
                    handleFaceParam.setImageId(imageId);
                    LansatecResult<HandleFaceResult> addFaceResult = cpImageStoreToolService.addFace(handleFaceParam);
                    // A ServiceException from the tool call or from the outcome update is logged
                    // and the loop goes on to the next image; other exceptions end the loop.
                    updateGroupPersonRef(imageStoreId, imageId, add, addFaceResult);
                } catch (ServiceException e) {
                    logger.warn("handleImageStoreImageChange exception,errorCode:[{}], errorMessage:[{}]",
                            e.getCode(), e.getMessage());
                }
            });
        } else {
            CpHandleFaceParam cpHandleFaceParam = new CpHandleFaceParam();
            cpHandleFaceParam.setImageStoreId(imageStoreId);
            changeImageList.stream().forEach(imageId -> {
                try {
                    cpHandleFaceParam.setImageId(imageId);
                    // Same flow as the add branch, but removeFace is called and the outcome is
                    // recorded with add false.
                    LansatecResult<HandleFaceResult> removeFaceResult = cpImageStoreToolService.removeFace(cpHandleFaceParam);
                    updateGroupPersonRef(imageStoreId, imageId, add, removeFaceResult);
                } catch (ServiceException e) {
                    logger.warn("handleImageStoreImageChange exception,errorCode:[{}], errorMessage:[{}]",
                            e.getCode(), e.getMessage());
                }
            });
        }
    }

    private int updateGroupPersonRef(String imageStoreId, String imageId, boolean add, LansatecResult<HandleFaceResult> handleFaceResult) throws ServiceException {
        // Resolves the image id to persons, then to their relation rows in this store; if either
        // lookup comes back empty a ServiceException is thrown and nothing is written.
        ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
        queryDto.setImageIds(Arrays.asList(imageId));
        List<ImgStorePerson> personList = imgStorePersonMapper.getByImageId(queryDto);
        if (CollectionUtils.isEmpty(personList)) {
            logger.warn("根据imageId[{}]获取不到人员信息", imageId);
            throw new ServiceException("人员信息详情查询失败，原因：{}", getMessage("人员信息详情查询失败，原因：{}"));
        }
        // The same object first serves as the query condition, holding only the store id, and then
        // as the set of values written back.
        GroupPersonRef groupPersonRef = new GroupPersonRef();
        groupPersonRef.setImageStoreId(imageStoreId);
        List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.selectByCondition(groupPersonRef, personList.stream().map(ImgStorePerson::getId).collect(Collectors.toList()));
        if (CollectionUtils.isEmpty(groupPersonRefList)) {
            logger.warn("图库图片同步失败,根据imageStoreId:[{}],personId:[{}]获取不到图库人员列表信息", imageStoreId, personList.stream().map(ImgStorePerson::getId).collect(Collectors.toList()));
            throw new ServiceException("53014702", getMessage("53014702"));
        }
        // Defaults assume failure: MODEL_FAILED for an add, MODEL_DEL_FAILED for a removal, with
        // the service message as the error text.
        groupPersonRef.setGroupStatus(add ? GroupModelStatusEnum.MODEL_FAILED.getCode() : GroupModelStatusEnum.MODEL_DEL_FAILED.getCode());
        groupPersonRef.setErrorMessage(handleFaceResult.getMessage());
        // Success needs both isSuccess and a result code of 0 in the data; e.g. a successful call
        // returning result 1 is still recorded as failed.
        if (handleFaceResult.isSuccess() && handleFaceResult.getData().getResult() == 0) {
            // 成功
            groupPersonRef.setGroupStatus(add ? GroupModelStatusEnum.MODEL_COMPLETED.getCode() : GroupModelStatusEnum.MODEL_WAIT.getCode());
            groupPersonRef.setGroupTime(add ? System.currentTimeMillis() : null);
            groupPersonRef.setErrorMessage(handleFaceResult.getData().getInfo());
            groupPersonRef.setGender(handleFaceResult.getData().getGender());
            groupPersonRef.setAge(handleFaceResult.getData().getAge());
        }
        // Only the first matching relation is updated, even when several persons or relations
        // share the image; returns the mapper's row count.
        return groupPersonRefMapper.updateImageDataByIds(groupPersonRef, Arrays.asList(groupPersonRefList.get(0).getId()));
    }

    /**
     * Status 0 marks the rows normal and any other value marks them deleted; e.g. status 2 sets
     * isDel to DELETED. The relations and their sync log entries get the same timestamp, and when
     * called through the Spring proxy both updates share one transaction.
     */
    @Transactional(rollbackFor = Exception.class, propagation = Propagation.REQUIRED)
    public void updateGroupPersonRefStatus(short status, Set<String> ids) {
        GroupPersonRef record = new GroupPersonRef();
        record.setStatus(status);
        if (0 == status) {
            record.setIsDel(DelStatusEnum.NORAML.getCode());
        } else {
            record.setIsDel(DelStatusEnum.DELETED.getCode());
        }
        record.setLastUpdateTime(System.currentTimeMillis());
        groupPersonRefMapper.updateStatusByIds(record, ids);
        /**
         * 更新同步记录的最后更新时间
         */
        DevicePersonSyncLogDTO syncLogDTO = new DevicePersonSyncLogDTO();
        syncLogDTO.setGroupPersonRefIds(new ArrayList<>(ids));
        syncLogDTO.setLastUpdateTime(record.getLastUpdateTime());
        devicePersonSyncLogMapper.updateLastTimeByGroupPersonRef(syncLogDTO);
    }

    /**
     * 为新增的GroupPersonRef设置id、创建及更新信息和删除状态
     */
    private GroupPersonRef generateGroupPersonRefAdd(GroupPersonRef groupPersonRef) {
        // Mutates the passed object: a new UUID id, equal create and update times, and "system" as
        // both the creating and updating user.
        groupPersonRef.setId(LansatecDateUtils.getUUID());
        long time = System.currentTimeMillis();
        groupPersonRef.setCreateTime(time);
        groupPersonRef.setCreateUserId("system");
        groupPersonRef.setLastUpdateUserId("system");
        groupPersonRef.setLastUpdateTime(time);
        // A null status counts as normal, 0 is normal, and any other value is stored as deleted.
        if (groupPersonRef.getStatus() == null) {
            // 默认为正常
            groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
        } else {
            if (0 == groupPersonRef.getStatus().shortValue()) {
                // 正常
                groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
            } else {
                // 非正常标记为删除
                groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
            }
        }
        return groupPersonRef;
    }

    /**
     * 组装SyncPersonDTO
     *
     * @param groupPersonRef  添加关系信息
     * @param action          0：新增，1:更新 ,-1:从正常到非正常
     * @param oldExpiryBeginDate 修改前的有效期开始时间
     * @param oldExpiryEndDate   修改前的有效期结束时间
     * @return 同步人员信息
     */
    public SyncPersonDTO generateSyncPersonDTO(GroupPersonRef groupPersonRef, int action, Long oldExpiryBeginDate, Long oldExpiryEndDate) {
        // Loads the person to get the current image id; if the lookup yields null, the next line
        // throws a NullPointerException.
        ImgStorePerson person = imgStorePersonMapper.selectByPrimaryKey(groupPersonRef.getPersonId());
        SyncPersonDTO syncPersonDTO = new SyncPersonDTO(groupPersonRef.getId(), groupPersonRef.getImageStoreId(), person.getImageId(), action);
        syncPersonDTO.setOldExpiryBeginDate(oldExpiryBeginDate);
        syncPersonDTO.setOldExpiryEndDate(oldExpiryEndDate);
        syncPersonDTO.setNewExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
        syncPersonDTO.setNewExpiryEndDate(groupPersonRef.getExpiryEndDate());
        return syncPersonDTO;
    }

    private SyncPersonDTO generateDelSyncPersonDTO(GroupPersonRef groupPersonRef, int action, Long oldExpiryBeginDate, Long oldExpiryEndDate) {
        ImgStorePerson person = imgStorePersonMapper.selectByPrimaryKey(groupPersonRef.getPersonId());
        // Matches generateSyncPersonDTO except that the new expiry dates are always null.
        SyncPersonDTO syncPersonDTO = new SyncPersonDTO(groupPersonRef.getId(), groupPersonRef.getImageStoreId(), person.getImageId(), action);
        syncPersonDTO.setOldExpiryBeginDate(oldExpiryBeginDate);
        syncPersonDTO.setOldExpiryEndDate(oldExpiryEndDate);
        syncPersonDTO.setNewExpiryBeginDate(null);
        syncPersonDTO.setNewExpiryEndDate(null);
        return syncPersonDTO;
    }


    /**
     * 为修改的GroupPersonRef设置删除状态和更新信息
     */
    private GroupPersonRef generateGroupPersonRefMod(GroupPersonRef groupPersonRef) {
        // Uses the same status-to-isDel mapping as generateGroupPersonRefAdd; id and create fields
        // are kept, and only the update user and time are refreshed.
        if (groupPersonRef.getStatus() == null) {
            // 默认为正常
            groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
        } else {
            if (0 == groupPersonRef.getStatus().shortValue()) {
                // 正常
                groupPersonRef.setIsDel(DelStatusEnum.NORAML.getCode());
            } else {
                // 非正常标记为删除
                groupPersonRef.setIsDel(DelStatusEnum.DELETED.getCode());
            }
        }
        long time = System.currentTimeMillis();
        groupPersonRef.setLastUpdateUserId("system");
        groupPersonRef.setLastUpdateTime(time);
        return groupPersonRef;
    }

    /**
     * 人脸入库扫描
     */
    @Async
    public void executeHandleGroupFace() {
        // Runs on Spring's default async executor, so the caller does not wait for the scan.
        long s1 = System.currentTimeMillis();
        // First phase: normal relations still waiting for face registration or whose registration
        // failed.
        List<GroupPersonRefDTO> list = groupPersonRefMapper.queryHandleFaceException(DelStatusEnum.NORAML.getCode(),
                Arrays.asList(GroupModelStatusEnum.MODEL_WAIT.getCode(), GroupModelStatusEnum.MODEL_FAILED.getCode()));
        long e1 = System.currentTimeMillis();
        logger.debug("HandleGroupFaceExceptionTask 查询人员正常但未入库、入库失败 耗时：[{}]", e1 - s1);
        // An absent status yields null from the map, which CollectionUtils.isEmpty treats as
        // empty.
        Map<Short, List<GroupPersonRefDTO>> groupPersonMap = list.stream()
                .collect(Collectors.groupingBy(GroupPersonRef::getGroupStatus));
        //1.查询人员正常但未入库、入库失败，调用入库
        if (!CollectionUtils.isEmpty(list)) {
            List<GroupPersonRefDTO> modelWaitList = groupPersonMap.get(GroupModelStatusEnum.MODEL_WAIT.getCode());
            List<GroupPersonRefDTO> modelFailedList = groupPersonMap.get(GroupModelStatusEnum.MODEL_FAILED.getCode());
            if (!CollectionUtils.isEmpty(modelWaitList)) {
                logger.debug("HandleGroupFaceExceptionTask 处理未入库[{}]", modelWaitList.size());
                // Each addFace call runs synchronously in turn and logs its own ServiceException.
                modelWaitList.stream().forEach(groupPersonRef -> addFace(groupPersonRef));
            }
            if (!CollectionUtils.isEmpty(modelFailedList)) {
                logger.debug("HandleGroupFaceExceptionTask 处理入库失败[{}]", modelFailedList.size());
                modelFailedList.stream().forEach(groupPersonRef -> addFace(groupPersonRef));
            }
        }
        //2.查询人员删除但入库完成、删除失败，调用移除图库或重试移除图库
        if (CollectionUtils.isEmpty(list) || list.size() < 1000) {
            long s2 = System.currentTimeMillis();
            // Second phase: deleted relations whose face is still registered or whose earlier
            // removal failed.
            list = groupPersonRefMapper.queryHandleFaceException(DelStatusEnum.DELETED.getCode(),
                    Arrays.asList(GroupModelStatusEnum.MODEL_COMPLETED.getCode(), GroupModelStatusEnum.MODEL_DEL_FAILED.getCode()));
            long e2 = System.currentTimeMillis();
            logger.debug("HandleGroupFaceExceptionTask 查询人员删除但入库完成、删除失败 耗时：[{}]", e2 - s2);
            groupPersonMap = list.stream().collect(Collectors.groupingBy(GroupPersonRef::getGroupStatus));
            List<GroupPersonRefDTO> modelCompleteList = groupPersonMap.get(GroupModelStatusEnum.MODEL_COMPLETED.getCode());
            List<GroupPersonRefDTO> modelDelFailedList = groupPersonMap.get(GroupModelStatusEnum.MODEL_DEL_FAILED.getCode());
            if (!CollectionUtils.isEmpty(modelCompleteList)) {
                logger.debug("HandleGroupFaceExceptionTask 处理入库成功[{}]", modelCompleteList.size());
                modelCompleteList.stream().forEach(groupPersonRef -> removeFace(groupPersonRef));
            }
            if (!CollectionUtils.isEmpty(modelDelFailedList)) {
                logger.debug("HandleGroupFaceExceptionTask 处理删除失败[{}]", modelDelFailedList.size());
                modelDelFailedList.stream().forEach(groupPersonRef -> removeFace(groupPersonRef));
            }
        }
    }

    private void addFace(GroupPersonRefDTO groupPersonRef) {
        // Catches only ServiceException; any other exception leaves the calling forEach and ends
        // the scan.
        try {
            CpHandleFaceParam param = new CpHandleFaceParam();
            param.setImageStoreId(groupPersonRef.getImageStoreId());
            param.setImageId(groupPersonRef.getImageId());
            LansatecResult<HandleFaceResult> addFaceResult = cpImageStoreToolService.addFace(param);
            updateGroupPersonRef(groupPersonRef.getImageStoreId(), groupPersonRef.getImageId(), true, addFaceResult);
        } catch (ServiceException e) {
            logger.error("HandleGroupFaceExceptionTask executeHandleGroupFace[{}] addFace exception:{}", groupPersonRef.getId(), e.getMessage());
        }
    }

    private void removeFace(GroupPersonRefDTO groupPersonRef) {
        // Catches every Exception, so one failing removal never stops the remaining ones.
        try {
            CpHandleFaceParam param = new CpHandleFaceParam();
            param.setImageStoreId(groupPersonRef.getImageStoreId());
            param.setImageId(groupPersonRef.getImageId());
            LansatecResult<HandleFaceResult> removeFaceResult = cpImageStoreToolService.removeFace(param);
            updateGroupPersonRef(groupPersonRef.getImageStoreId(), groupPersonRef.getImageId(), false, removeFaceResult);
        } catch (Exception e) {
            logger.error("HandleGroupFaceExceptionTask executeHandleGroupFace[{}] removeFace exception:{}", groupPersonRef.getId(), e.getMessage());
        }
    }

    private void setPersonProperty(GroupPersonRefDTO groupPersonRef, GroupPersonRef cpGroupPersonRef) {
        //1.获取年龄、性别
        AgFeatureExtractParam extractParam = new AgFeatureExtractParam();
        extractParam.setImageUrl(groupPersonRef.getComparePicture());
        try {
            LansatecResult<AgFeatureExtractResult> extractResult = cpImageStoreToolService.extractFeature(extractParam);
            if (extractResult.isSuccess()) {
                // The quality values are turned into strings so BigDecimal can parse them; the
                // list needs at least twelve entries, or get throws IndexOutOfBoundsException.
                List<String> qualityScoreList = extractResult.getData().getQuality().stream().
                        map(x -> x + "").collect(Collectors.toList());
                // Index 10 becomes the age, floored to two decimals and then truncated by
                // intValue, e.g. 34.87 gives 34; index 11 becomes the gender as a short.
                cpGroupPersonRef.setAge(new BigDecimal(qualityScoreList.get(10)).setScale(2, BigDecimal.ROUND_FLOOR).intValue());
                cpGroupPersonRef.setGender(new BigDecimal(qualityScoreList.get(11)).shortValue());
            }
        } catch (ServiceException e) {
            logger.error("HandleGroupFaceExceptionTask setPersonProperty exception:{}", e.getMessage());
        }
    }
}
