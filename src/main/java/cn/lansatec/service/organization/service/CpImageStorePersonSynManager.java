/*
 * Keeps each image store's person bindings in step with the organization data through per-store
 * Redis queues. Producers append either a JSON change payload or the "isAll" marker to a store's
 * queue through a Lua script. A consumer then takes a per-store lock and moves the queue head into
 * a head-data key. It applies that head as a full or incremental sync, reports success or failure
 * to Redis, and calls the handler again for the next head. Every Redis state change goes through
 * the injected scripts, tagged with this instance's id, and a periodic check restarts stores whose
 * lock keys are gone.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.common.enums.SyncStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgImageStoreEditParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.data.organization.dto.GroupPersonSynData;
import cn.lansatec.data.organization.dto.SyncPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.JsonUtils;
import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springside.modules.utils.Collections3;

/**
 * The logger, getLansatecContext and checkGroupPersonStatus used below are inherited from
 * AbstractImagStoreService.
 */
@Service
public class CpImageStorePersonSynManager extends AbstractImagStoreService {

    /**
     * Payload that asks for a full resync of one store. groupPersonSyn compares against it with
     * equals before any JSON parsing, so it is never handed to the JSON reader.
     */
    public static final String TASK_IS_ALL = "isAll";
    public static final String TASK_JSON_ADD_KEY = "addPersonIds";
    public static final String TASK_JSON_MOD_KEY = "modPersonIds";
    public static final String TASK_JSON_DEL_KEY = "delPersonIds";
    /**
     * A store's wait queue key is this prefix followed by the store id;
     * checkHandleSynTaskException strips the prefix to get the id back.
     */
    private static final String WAIT_SYN_TASK_KEY = "group_person_wait_syn_task:";
    /**
     * Holds the task currently being applied for a store. If the key already exists when a
     * consumer starts, that data is applied again before any new head is taken from the wait
     * queue.
     */
    private static final String SYN_QUEUE_HEAD_DATA = "group_person_syn_queue_head_data:";
    /**
     * Passed to the lock, success, fail and refresh scripts so Redis can tie a store's lock to
     * this node.
     */
    @Value("${server.instance-id:null}")
    private String serverInstanceId;
    /**
     * Kept as a String because it is only ever sent to the Lua scripts as raw argument bytes; the
     * default is 150.
     */
    @Value("${group-person.syn.config.lock-handle-syn-task-second:150}")
    private String lockHandleSynTaskSecond;
    /**
     * Batch size at or above which a person list is queued as a full resync instead of an id list;
     * it is also passed to the head-lock script.
     */
    @Value("${group-person.syn.config.task_is_all.threshold:200}")
    private int taskIsAllThreshold;

    /**
     * Consumption runs on this pool, so callers of handleGroupPersonSynTask return as soon as the
     * lock attempt is done.
     */
    @Autowired
    @Qualifier("groupPersonSynExecutor")
    private ThreadPoolTaskExecutor taskExecutor;
    @Autowired
    private StringRedisTemplate redisTemplate;
    /**
     * Only the script text is used: each call sends it with EVAL rather than running the
     * DefaultRedisScript through the template.
     */
    @Autowired
    private DefaultRedisScript<String> addWaitSynTaskRedisScript;
    @Autowired
    private DefaultRedisScript<String> lockHandleSynTaskRedisScript;
    @Autowired
    private DefaultRedisScript<String> lockHeadSynTaskRedisScript;
    @Autowired
    private DefaultRedisScript<String> handleSuccessSynTaskRedisScript;
    @Autowired
    private DefaultRedisScript<String> handleFailSynTaskRedisScript;
    @Autowired
    private DefaultRedisScript<String> refreshHandleSynTaskRedisScript;
    @Resource
    private CpImageStorePersonManager cpImageStorePersonManager;
    @Resource
    private CpImageStorePersonTxHandler cpImageStorePersonTxHandler;
    @Resource
    private CpImageStorePersonValidateManager cpImageStorePersonValidateManager;
    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;
    @Autowired
    private AgImageStoreService agImageStoreService;
    @Resource
    private ApplicationImageStoreService appImageStoreService;
    /**
     * Call context used for the image-store edit calls, captured once at startup.
     */
    private LansatecCallContext context;

    /**
     * Runs after injection, so context is set before any sync can call agImageStoreService.edit.
     */
    @PostConstruct
    public void init() {
        context = getLansatecContext();
    }

    /**
     * Appends the same payload to each listed store's queue and then starts consumption for each
     * store. This is the only overload here that triggers consumption itself; the others only
     * enqueue.
     */
    public void addGroupPersonSynTask(List<String> imageStoreIdList, final String jsonData) {
        logger.info("CpImageStorePersonSynManager  addGroupPersonSynTask params : {},{}", imageStoreIdList, jsonData);
        for (String imageStoreId : imageStoreIdList) {
            Long addWaitSynTaskRes = addWaitSynTask(imageStoreId, jsonData);
            // The script's result only picks the log message: 0 is logged as a newly added task,
            // anything else as a full task already present for the store.
            if (0 == addWaitSynTaskRes) {
                logger.info("CpImageStorePersonSynManager  addGroupPersonSynTask addWaitSynTaskRes : 新增图库【{}】任务", imageStoreId);
            } else {
                logger.info("CpImageStorePersonSynManager  addGroupPersonSynTask addWaitSynTaskRes : 图库【{}】已存在全量任务", imageStoreId);
            }
            // 调用方在事务中时提交后再消费, 否则消费线程可能读不到本事务写入的图库关系
            if (TransactionSynchronizationManager.isSynchronizationActive()) {
                // If the transaction rolls back, afterCommit never fires, so the task stays queued
                // in Redis until another trigger or checkHandleSynTaskException picks the store
                // up.
                TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                    @Override
                    public void afterCommit() {
                        handleGroupPersonSynTask(imageStoreId);
                    }
                });
            } else {
                handleGroupPersonSynTask(imageStoreId);
            }
        }
    }

    /**
     * Enqueues a single-person add or delete for one store without starting consumption.
     */
    public void addGroupPersonSynTask(String imageStoreId, String personId, boolean isAdd) {
        GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
        if (isAdd) {
            groupPersonSynData.setAddPersonIds(Lists.newArrayList(personId));
        } else {
            groupPersonSynData.setDelPersonIds(Lists.newArrayList(personId));
        }
        String jsonData = JsonUtils.toJson(groupPersonSynData);
        addWaitSynTask(imageStoreId, jsonData);
    }

    /**
     * Nothing is queued when either list is empty or null. For example, with the default threshold
     * of 200, 250 person ids become the plain "isAll" payload and 199 become a JSON list. Either
     * way the payload goes through the consuming overload above.
     */
    public void addGroupPersonSynTask(List<String> imageStoreIds, List<String> personIds, boolean isAdd) {
        if (Collections3.isNotEmpty(imageStoreIds) && Collections3.isNotEmpty(personIds)) {
            String jsonData;
            if (personIds.size() >= taskIsAllThreshold) {
                jsonData = TASK_IS_ALL;
            } else {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                if (isAdd) {
                    groupPersonSynData.setAddPersonIds(personIds);
                } else {
                    groupPersonSynData.setDelPersonIds(personIds);
                }
                jsonData = JsonUtils.toJson(groupPersonSynData);
            }
            // A copy is passed, so the loop in the called overload never iterates the caller's
            // list.
            addGroupPersonSynTask(new ArrayList<>(imageStoreIds), jsonData);
        }
    }

    /**
     * Queues an add for a person's new registration photo on every store the person is currently
     * bound to, and returns those store ids (empty for a blank id or no bindings); no consumption
     * is started.
     */
    public List<String> addGroupPersonSynTask(String personId) {
        logger.info("addGroupPersonSynTask - 新增图库待同步任务(新增人员注册照) personId：{}", personId);
        List<String> imageIdResultList = Lists.newArrayList();
        if (StringUtils.isNotBlank(personId)) {
            // Only the keys, the store ids, are used; the GroupPersonRef values are ignored.
            Map<String, GroupPersonRef> imageStoreIdsMap = cpImageStorePersonManager.getImageStoreIdsByPerson(personId);
            List<String> imageStoreIds = Lists.newArrayList(imageStoreIdsMap.keySet());
            if (Collections3.isNotEmpty(imageStoreIds)) {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                groupPersonSynData.setAddPersonIds(Lists.newArrayList(personId));
                String jsonData = JsonUtils.toJson(groupPersonSynData);
                for (String imageStoreId : imageStoreIds) {
                    addWaitSynTask(imageStoreId, jsonData);
                }
                imageIdResultList.addAll(imageStoreIds);
            }
        }
        return imageIdResultList;
    }

    /**
     * Handles a photo update in two parts. Stores the person is still bound to get a payload
     * carrying personId and oldImageId. Stores in oldImageStoreIds the person has left get a
     * delete. The returned list holds both groups, current stores first.
     */
    public List<String> addGroupPersonSynTask(String personId, String oldImageId, List<String> oldImageStoreIds) {
        logger.info("addGroupPersonSynTask - 新增图库待同步任务(更新人员注册照) personId：{}；oldImageId: {}；oldImageStoreIds: {}", personId, oldImageId, oldImageStoreIds);
        List<String> imageIdResultList = Lists.newArrayList();
        if (StringUtils.isNotBlank(personId)) {
            Map<String, GroupPersonRef> imageStoreIdsMap = cpImageStorePersonManager.getImageStoreIdsByPerson(personId);
            List<String> imageStoreIds = Lists.newArrayList(imageStoreIdsMap.keySet());
            if (Collections3.isNotEmpty(imageStoreIds)) {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                groupPersonSynData.setPersonId(personId);
                groupPersonSynData.setOldImageId(oldImageId);
                String jsonData = JsonUtils.toJson(groupPersonSynData);
                for (String imageStoreId : imageStoreIds) {
                    addWaitSynTask(imageStoreId, jsonData);
                }
                imageIdResultList.addAll(imageStoreIds);
            }

            // Set difference, old minus current. For example, old {A,B,C} and current {B,D} leave
            // {A,C} for deletion, and the result is B, D, A, C in set order.
            Set<String> imageStoreIdsBefore = Sets.newHashSet(oldImageStoreIds);
            Set<String> imageStoreIdsAfter = Sets.newHashSet(imageStoreIds);
            imageStoreIdsBefore.removeAll(imageStoreIdsAfter);
            List<String> imageStoreIdsNeedDelete = Lists.newArrayList(imageStoreIdsBefore);
            logger.info("addGroupPersonSynTask - 新增图库待同步任务(更新人员注册照) imageStoreIdsAfter：{}；imageStoreIdsNeedDelete: {}", imageStoreIds, imageStoreIdsNeedDelete);

            if (Collections3.isNotEmpty(imageStoreIdsNeedDelete)) {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                groupPersonSynData.setDelPersonIds(Lists.newArrayList(personId));
                String jsonData = JsonUtils.toJson(groupPersonSynData);
                for (String imageStoreId : imageStoreIdsNeedDelete) {
                    addWaitSynTask(imageStoreId, jsonData);
                }
                imageIdResultList.addAll(imageStoreIdsNeedDelete);
            }
        }
        return imageIdResultList;
    }

    /**
     * Propagates a batch change made through an object to its stores. Stores linked with flag 0
     * get the requested action, and stores linked with flag 1 get the opposite one. Both groups
     * are returned, and nothing is consumed here.
     */
    public List<String> addGroupPersonSynTask(String objId, List<String> personIds, boolean isAdd) {
        List<String> imageStoreIdResultList = Lists.newArrayList();
        if (Collections3.isNotEmpty(personIds)) {
            // Removing the flag-1 stores from the flag-0 set means a store present in both only
            // gets the inverse action. For example, with isAdd, include {S1,S2} and exclude {S2},
            // S1 gets an add and S2 a delete.
            Set<String> includeList = cpImageStorePersonManager.getImageStoreIdsByObjId(objId, 0);
            Set<String> excludeList = cpImageStorePersonManager.getImageStoreIdsByObjId(objId, 1);
            //删除排除图库
            includeList.removeAll(excludeList);
            if (Collections3.isNotEmpty(includeList)) {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                if (isAdd) {
                    groupPersonSynData.setAddPersonIds(personIds);
                } else {
                    groupPersonSynData.setDelPersonIds(personIds);
                }
                String jsonData = JsonUtils.toJson(groupPersonSynData);
                // The enqueue calls run in parallel, so the order in which stores receive their
                // tasks is not fixed; each store's queue still gets exactly one entry from this
                // call.
                includeList.parallelStream().forEach(imageStoreId -> {
                    addWaitSynTask(imageStoreId, jsonData);
                });
                imageStoreIdResultList.addAll(includeList);
            }
            // Mirrors the block above with add and delete swapped.
            if (Collections3.isNotEmpty(excludeList)) {
                GroupPersonSynData groupPersonSynData = new GroupPersonSynData();
                if (isAdd) {
                    groupPersonSynData.setDelPersonIds(personIds);
                } else {
                    groupPersonSynData.setAddPersonIds(personIds);
                }
                String jsonData = JsonUtils.toJson(groupPersonSynData);
                excludeList.parallelStream().forEach(imageStoreId ->
                        addWaitSynTask(imageStoreId, jsonData)
                );
                imageStoreIdResultList.addAll(excludeList);
            }
        }
        return imageStoreIdResultList;
    }

    /**
     * Entry point for consuming one store's queue. The Redis lock is taken on the calling thread;
     * only a result of 0 leads to work, which then runs on the executor. Re-entering from
     * groupPersonSyn's finally block therefore submits a fresh task instead of deepening the
     * stack.
     */
    public void handleGroupPersonSynTask(String imageStoreId) {
        Long lockHandleSynTaskRes = lockHandleSynTask(imageStoreId);
        if (0 == lockHandleSynTaskRes) {
            taskExecutor.submit(() -> {
                try {
                    logger.info("CpImageStorePersonSynManager  handleGroupPersonSynTask lockHandleSynTaskRes : 加锁消费图库{}成功", imageStoreId);
                    String synQueueHeadDataKey = SYN_QUEUE_HEAD_DATA + imageStoreId;
                    // Head data left over from an unfinished run takes priority and is replayed
                    // before the wait queue is touched.
                    if (redisTemplate.hasKey(synQueueHeadDataKey)) {
                        logger.warn("CpImageStorePersonSynManager  handleGroupPersonSynTask synQueueHeadDataKey : 已存在同步任务队首数据{}", synQueueHeadDataKey);
                        groupPersonSyn(imageStoreId, synQueueHeadDataKey);
                    } else {
                        // A result of 0 means the script made a head available under
                        // synQueueHeadDataKey; any other value is logged as an empty queue, and
                        // the loop stops there.
                        Long lockHeadSynTaskRes = lockHeadSynTask(imageStoreId);
                        if (0 == lockHeadSynTaskRes) {
                            groupPersonSyn(imageStoreId, synQueueHeadDataKey);
                        } else {
                            logger.info("CpImageStorePersonSynManager  handleGroupPersonSynTask lockHeadSynTaskRes : 图库{}待同步队列已空", imageStoreId);
                        }
                    }
                } catch (Exception e) {
                    // Reached only for failures outside groupPersonSyn, such as the hasKey or
                    // head-lock calls, since groupPersonSyn catches its own exceptions.
                    logger.error("CpImageStorePersonSynManager  handleGroupPersonSynTask taskExecutor : {0}", e);
                    handleFailSynTask(imageStoreId);
                }
            });
        } else {
            logger.info("CpImageStorePersonSynManager  handleGroupPersonSynTask lockHandleSynTaskRes : 已存在服务节点消费图库{}", imageStoreId);
        }
    }

    /**
     * Applies the current head for one store. Success and failure are each reported to Redis
     * before the finally block calls the handler again, so the next head is tried on every
     * outcome.
     */
    private void groupPersonSyn(String imageStoreId, String synQueueHeadDataKey) {
        try {
            //图库下人员变更任务处理
            String synQueueHeadData = redisTemplate.opsForValue().get(synQueueHeadDataKey);
            logger.info("CpImageStorePersonSynManager  groupPersonSyn params : {},{}", imageStoreId, synQueueHeadData);
            // A store that the query does not return skips both sync paths but still reaches
            // handleSuccessSynTask, so its head is finished without any change.
            AgImageStoreResult waitSyncImageStore = getImageStoreById(imageStoreId);
            if (waitSyncImageStore != null) {
                if (TASK_IS_ALL.equals(synQueueHeadData)) {
                    //全量
                    handleImageStoreFullSyn(waitSyncImageStore);
                } else {
                    //增量
                    handleImageStoreIncrementSyn(waitSyncImageStore, synQueueHeadData);
                }
            }
            // Also reached when the incremental path returns early on an unreadable payload, so
            // such a head is finished as a success.
            handleSuccessSynTask(imageStoreId);
        } catch (Exception e) {
            logger.error("CpImageStorePersonSynManager  groupPersonSyn Exception :", e);
            handleFailSynTask(imageStoreId);
        } finally {
            handleGroupPersonSynTask(imageStoreId);
        }
    }

    /**
     * Full resync. It marks the store as syncing, rebuilds the add, update and delete lists by
     * comparing current bindings with the stored ones, applies them, and marks the store as
     * completed. A failure before the final edit is rethrown and leaves the in-progress status in
     * place as far as this method goes.
     */
    private void handleImageStoreFullSyn(AgImageStoreResult waitSyncImageStore) throws Exception {
        logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn处理待同步图库start");
        logger.info("CpImageStorePersonSynManager  handleImageStoreFullSyn params : {}", waitSyncImageStore.getId());
        //修改同步状态为同步中
        AgImageStoreEditParam updateParam = new AgImageStoreEditParam();
        updateParam.setId(waitSyncImageStore.getId());
        updateParam.setName(waitSyncImageStore.getName());
        // The first edit must succeed; a failed result throws, so no binding is changed while the
        // store's status could not be set.
        updateParam.setStatus(SyncStatusEnum.SYNC_ING.getCode());
        try {
            LansatecResult<Boolean> updateResult = agImageStoreService.edit(updateParam, context);
            if (!updateResult.isSuccess()) {
                logger.warn("CpImageStorePersonSynManager handleImageStoreFullSyn error，updateResult:[{}]", JsonUtils.toJson(updateResult));
                throw new Exception("cwos更新图库信息失败");
            }
            logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn 整理待处理图库人员数据start");
            // Current bindings, keyed by person id; their expiry data is overlaid from the person
            // table below.
            Map<String, GroupPersonRef> associatedPersonResultsAfterUpdate = cpImageStorePersonManager.getCurrentAssociatedPersonIds(waitSyncImageStore.getId());
            Set<String> associatedPersonIdsAfterUpdate = Sets.newHashSet(associatedPersonResultsAfterUpdate.keySet());
            List<ImgStorePerson> associatedPersonExpiryDateAfterUpdate;
            if (CollectionUtil.isNotEmpty(associatedPersonIdsAfterUpdate)) {
                associatedPersonExpiryDateAfterUpdate = imgStorePersonMapper.selectExpiryDateByIds(Lists.newArrayList(associatedPersonIdsAfterUpdate));
            } else {
                associatedPersonExpiryDateAfterUpdate = Lists.newArrayList();
            }
            // Collectors.toMap throws if the mapper returns two rows with the same id.
            Map<String, ImgStorePerson> associatedPersonExpiryDateAfterUpdateMap = associatedPersonExpiryDateAfterUpdate.stream().collect(Collectors.toMap(ImgStorePerson::getId, o -> o));

            // A null person list is passed here, while the incremental path passes the ids it
            // needs.
            Map<String, GroupPersonRef> associatedPersonResultsBeforeUpdate = cpImageStorePersonManager.getOldAssociatedPersonIds(waitSyncImageStore.getId(), null);
            Set<String> associatedPersonIdsBeforeUpdate = Sets.newHashSet(associatedPersonResultsBeforeUpdate.keySet());
            Set<String> personIdsNeedDelete = new HashSet<>(associatedPersonIdsBeforeUpdate);
            personIdsNeedDelete.removeAll(associatedPersonIdsAfterUpdate);
            List<GroupPersonRef> refNeedAdd = Lists.newArrayList();
            List<GroupPersonRef> refNeedUpdate = Lists.newArrayList();
            List<GroupPersonRef> refNeedDelete = Lists.newArrayList();
            associatedPersonIdsAfterUpdate.forEach(personId -> {
                logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn 遍历获取图库中有效人员");
                GroupPersonRef refAfterUpdate = associatedPersonResultsAfterUpdate.get(personId);
                // Person-level dates replace the binding's dates and status only when at least one
                // of the two dates is set; otherwise the binding keeps its own values.
                if (associatedPersonExpiryDateAfterUpdateMap.containsKey(refAfterUpdate.getPersonId())) {
                    ImgStorePerson personExpiryDate = associatedPersonExpiryDateAfterUpdateMap.get(refAfterUpdate.getPersonId());
                    if (personExpiryDate.getExpiryBeginDate() != null || personExpiryDate.getExpiryEndDate() != null) {
                        refAfterUpdate.setExpiryBeginDate(personExpiryDate.getExpiryBeginDate());
                        refAfterUpdate.setExpiryEndDate(personExpiryDate.getExpiryEndDate());
                        refAfterUpdate.setStatus(checkGroupPersonStatus(personExpiryDate.getExpiryBeginDate(), personExpiryDate.getExpiryEndDate()));
                    }
                }
                if (associatedPersonResultsBeforeUpdate.containsKey(personId)) {
                    GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(personId);
                    // The old fields are copied before the new values are written; reversing these
                    // lines would record the new dates as the old ones.
                    if (!refBeforeUpdate.compare(refAfterUpdate)) {
                        refBeforeUpdate.setOldExpiryBeginDate(refBeforeUpdate.getExpiryBeginDate());
                        refBeforeUpdate.setOldExpiryEndDate(refBeforeUpdate.getExpiryEndDate());
                        refBeforeUpdate.setOldValidDateCron(refBeforeUpdate.getValidDateCron());
                        refBeforeUpdate.setExpiryBeginDate(refAfterUpdate.getExpiryBeginDate());
                        refBeforeUpdate.setExpiryEndDate(refAfterUpdate.getExpiryEndDate());
                        refBeforeUpdate.setValidDateCron(refAfterUpdate.getValidDateCron());
                        refBeforeUpdate.setStatus(refAfterUpdate.getStatus());
                        refNeedUpdate.add(refBeforeUpdate);
                    }
                } else {
                    refNeedAdd.add(refAfterUpdate);
                }
            });

            // Stored bindings with no current counterpart are deleted, except those whose status
            // is already -1.
            personIdsNeedDelete.forEach(personId -> {
                GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(personId);
                if (refBeforeUpdate.getStatus().shortValue() != -1) {
                    refNeedDelete.add(refBeforeUpdate);
                }
            });
            logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn 整理待处理图库人员数据end");

            //处理图库，修改图库绑定人员数据
            List<SyncPersonDTO> syncPersonList = cpImageStorePersonTxHandler.handleImageStoreChange(waitSyncImageStore, refNeedAdd, refNeedUpdate, refNeedDelete);
            logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn 添加有效期任务，并判断下发");
            //添加有效期任务，并判断下发
            cpImageStorePersonValidateManager.addValidateData(syncPersonList);
            // The completed status is only set on the success path; the second edit below reuses
            // the same param object.
            updateParam.setStatus(SyncStatusEnum.SYNC_COMPLETED.getCode());
        } catch (Exception e) {
            throw e;
        }

        // A failure to mark the store completed is only logged, so the bindings changed above are
        // kept.
        try {
            //修改同步状态为同步完成
            LansatecResult<Boolean> updateResult = agImageStoreService.edit(updateParam, context);
            if (!updateResult.isSuccess()) {
                logger.warn("CpImageStorePersonSynManager handleImageStoreFullSyn error，updateResult:[{}]", JSONObject.toJSONString(updateResult));
            }
        } catch (Exception e) {
            logger.error("CpImageStorePersonSynManager handleImageStoreFullSyn exception,imageStoreId:[{}]", waitSyncImageStore.getId(), e);
        }
        logger.info("CpImageStorePersonSynManager handleImageStoreFullSyn处理待同步图库end");
    }

    /**
     * Incremental sync of one JSON payload. The add, delete and single-person photo branches are
     * independent, so a payload carrying several of these fields is handled by each one. All three
     * feed a single handleImageStoreChange call.
     */
    private void handleImageStoreIncrementSyn(AgImageStoreResult waitSyncImageStore, String jsonData) throws Exception {
        logger.info("CpImageStorePersonSynManager handleImageStoreIncrementSyn增量处理待同步图库start: {};{}", waitSyncImageStore.getId(), jsonData);
        List<GroupPersonRef> refNeedAdd = Lists.newArrayList();
        List<GroupPersonRef> refNeedUpdate = Lists.newArrayList();
        List<GroupPersonRef> refNeedDelete = Lists.newArrayList();
        //jsonData转化
        GroupPersonSynData synData = JsonUtils.toObj(jsonData, GroupPersonSynData.class);
        // Returns without changes, and groupPersonSyn then reports the head as a success.
        if (synData == null) {
            logger.error("CpImageStorePersonSynManager handleImageStoreIncrementSyn 同步数据为null");
            return;
        }
        if (Collections3.isNotEmpty(synData.getAddPersonIds())) {
            //增加的人员
            Map<String, GroupPersonRef> associatedPersonResultsAfterUpdate = cpImageStorePersonManager.getGroupPersonRefByPersons(waitSyncImageStore.getId(), synData.getAddPersonIds());
            List<ImgStorePerson> associatedPersonExpiryDateAfterUpdate = imgStorePersonMapper.selectExpiryDateByIds(synData.getAddPersonIds());
            Map<String, ImgStorePerson> associatedPersonExpiryDateAfterUpdateMap = associatedPersonExpiryDateAfterUpdate.stream().collect(Collectors.toMap(ImgStorePerson::getId, o -> o));
            Map<String, GroupPersonRef> associatedPersonResultsBeforeUpdate = cpImageStorePersonManager.getOldAssociatedPersonIds(waitSyncImageStore.getId(), synData.getAddPersonIds());
            synData.getAddPersonIds().forEach(personId -> {
                if (associatedPersonResultsAfterUpdate.containsKey(personId)) {
                    GroupPersonRef refAfterUpdate = associatedPersonResultsAfterUpdate.get(personId);
                    if (associatedPersonExpiryDateAfterUpdateMap.containsKey(refAfterUpdate.getPersonId())) {
                        ImgStorePerson personExpiryDate = associatedPersonExpiryDateAfterUpdateMap.get(refAfterUpdate.getPersonId());
                        if (personExpiryDate.getExpiryBeginDate() != null || personExpiryDate.getExpiryEndDate() != null) {
                            refAfterUpdate.setExpiryBeginDate(personExpiryDate.getExpiryBeginDate());
                            refAfterUpdate.setExpiryEndDate(personExpiryDate.getExpiryEndDate());
                            refAfterUpdate.setStatus(checkGroupPersonStatus(personExpiryDate.getExpiryBeginDate(), personExpiryDate.getExpiryEndDate()));
                        }
                    }
                    if (associatedPersonResultsBeforeUpdate.containsKey(personId)) {
                        GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(personId);
                        if (!refBeforeUpdate.compare(refAfterUpdate)) {
                            refBeforeUpdate.setOldExpiryBeginDate(refBeforeUpdate.getExpiryBeginDate());
                            refBeforeUpdate.setOldExpiryEndDate(refBeforeUpdate.getExpiryEndDate());
                            refBeforeUpdate.setOldValidDateCron(refBeforeUpdate.getValidDateCron());
                            refBeforeUpdate.setExpiryBeginDate(refAfterUpdate.getExpiryBeginDate());
                            refBeforeUpdate.setExpiryEndDate(refAfterUpdate.getExpiryEndDate());
                            refBeforeUpdate.setValidDateCron(refAfterUpdate.getValidDateCron());
                            refBeforeUpdate.setStatus(refAfterUpdate.getStatus());
                            refNeedUpdate.add(refBeforeUpdate);
                        }
                    } else {
                        refNeedAdd.add(refAfterUpdate);
                    }
                }
            });
        }

        // A person is deleted when the binding is gone now but was stored before. The person is
        // also deleted when the binding still exists but the person row is marked deleted.
        if (Collections3.isNotEmpty(synData.getDelPersonIds())) {
            //删除的人员
            Map<String, GroupPersonRef> associatedPersonResultsAfterUpdate = cpImageStorePersonManager.getGroupPersonRefByPersons(waitSyncImageStore.getId(), synData.getDelPersonIds());
            Map<String, GroupPersonRef> associatedPersonResultsBeforeUpdate = cpImageStorePersonManager.getOldAssociatedPersonIds(waitSyncImageStore.getId(), synData.getDelPersonIds());
            synData.getDelPersonIds().forEach(personId -> {
                if (!associatedPersonResultsAfterUpdate.containsKey(personId) && associatedPersonResultsBeforeUpdate.containsKey(personId)) {
                    GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(personId);
                    refNeedDelete.add(refBeforeUpdate);
                } else if (associatedPersonResultsBeforeUpdate.containsKey(personId)) {
                    ImgStorePerson person = imgStorePersonMapper.selectByPrimaryKey(personId);
                    if (DelStatusEnum.DELETED.getCode().shortValue() == person.getIsDel().shortValue()) {
                        GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(personId);
                        refNeedDelete.add(refBeforeUpdate);
                    }
                }
            });
        }
        logger.info("CpImageStorePersonSynManager handleImageStoreIncrementSyn 整理待处理图库人员数据end");

        List<SyncPersonDTO> syncPersonList = Lists.newArrayList();
        // Single-person photo update as queued by the three-argument personId overload. Both
        // bindings present leads to an immediate per-person update with the old image id. Only a
        // stored binding leads to a delete, only a current one leads to an add, and neither leads
        // to a warning.
        if (StringUtils.isNotBlank(synData.getPersonId())) {
            logger.info("CpImageStorePersonSynManager handleImageStoreIncrementSyn 单人员更新注册照：{}，{}", synData.getPersonId(), synData.getOldImageId());
            Map<String, GroupPersonRef> associatedPersonResultsAfterUpdate = cpImageStorePersonManager.getGroupPersonRefByPersons(waitSyncImageStore.getId(), Lists.newArrayList(synData.getPersonId()));
            Map<String, GroupPersonRef> associatedPersonResultsBeforeUpdate = cpImageStorePersonManager.getOldAssociatedPersonIds(waitSyncImageStore.getId(), Lists.newArrayList(synData.getPersonId()));
            GroupPersonRef refAfterUpdate = associatedPersonResultsAfterUpdate.get(synData.getPersonId());
            if (refAfterUpdate != null) {
                List<ImgStorePerson> associatedPersonExpiryDateAfterUpdate = imgStorePersonMapper.selectExpiryDateByIds(Lists.newArrayList(synData.getPersonId()));
                if (CollectionUtil.isNotEmpty(associatedPersonExpiryDateAfterUpdate)) {
                    ImgStorePerson personExpiryDate = associatedPersonExpiryDateAfterUpdate.get(0);
                    if (personExpiryDate.getExpiryBeginDate() != null || personExpiryDate.getExpiryEndDate() != null) {
                        refAfterUpdate.setExpiryBeginDate(personExpiryDate.getExpiryBeginDate());
                        refAfterUpdate.setExpiryEndDate(personExpiryDate.getExpiryEndDate());
                        refAfterUpdate.setStatus(checkGroupPersonStatus(personExpiryDate.getExpiryBeginDate(), personExpiryDate.getExpiryEndDate()));
                    }
                }
            }
            GroupPersonRef refBeforeUpdate = associatedPersonResultsBeforeUpdate.get(synData.getPersonId());
            if (refAfterUpdate != null && refBeforeUpdate != null) {
                refBeforeUpdate.setExpiryBeginDate(refAfterUpdate.getExpiryBeginDate());
                refBeforeUpdate.setExpiryEndDate(refAfterUpdate.getExpiryEndDate());
                refBeforeUpdate.setOldExpiryBeginDate(refBeforeUpdate.getExpiryBeginDate());
                refBeforeUpdate.setOldExpiryEndDate(refBeforeUpdate.getExpiryEndDate());
                refBeforeUpdate.setStatus(refAfterUpdate.getStatus());
                syncPersonList.add(cpImageStorePersonTxHandler.handleImageStorePersonUpdate(refBeforeUpdate, synData.getOldImageId()));
            } else if (refAfterUpdate == null && refBeforeUpdate != null) {
                refNeedDelete.add(refBeforeUpdate);
            } else if (refAfterUpdate != null) {
                refNeedAdd.add(refAfterUpdate);
            } else {
                logger.warn("CpImageStorePersonSynManager handleImageStoreIncrementSyn 更新前后数据丢失");
            }
        }
        //处理图库，修改图库绑定人员数据
        syncPersonList.addAll(cpImageStorePersonTxHandler.handleImageStoreChange(waitSyncImageStore, refNeedAdd, refNeedUpdate, refNeedDelete));
        logger.info("CpImageStorePersonSynManager handleImageStoreIncrementSyn 添加有效期任务，并判断下发");
        //添加有效期任务，并判断下发
        cpImageStorePersonValidateManager.addValidateData(syncPersonList);
        logger.info("CpImageStorePersonSynManager handleImageStoreIncrementSyn 增量处理待同步图库end");
    }

    /**
     * Returns the first matching store, or null when the query returns none; a failed query
     * throws, which groupPersonSyn turns into a failure report.
     */
    private AgImageStoreResult getImageStoreById(String imageStoreId) throws Exception {
        AgImageStoreQueryParam imageStoreQueryParamChange = new AgImageStoreQueryParam();
        imageStoreQueryParamChange.setId(imageStoreId);
        imageStoreQueryParamChange.setType((short) 1);
        LansatecResult<List<AgImageStoreResult>> waitSyncImageStoreChangeResult = agImageStoreService.query(imageStoreQueryParamChange);
        if (!waitSyncImageStoreChangeResult.isSuccess()) {
            logger.warn("CpImageStorePersonSynManager handleImageStoreFullSyn query is_del change list fail,result:{}", JSONObject.toJSONString(waitSyncImageStoreChangeResult));
            throw new Exception("cwos查询图库信息失败");
        }
        if (Collections3.isEmpty(waitSyncImageStoreChangeResult.getData())) {
            return null;
        }
        AgImageStoreResult waitSyncImageStore = waitSyncImageStoreChangeResult.getData().get(0);
        return waitSyncImageStore;
    }

    /**
     * Appends jsonData to the store's wait queue through the script, with zero KEYS so the store
     * id and payload both arrive as ARGV.
     */
    public Long addWaitSynTask(String imageStoreId, final String jsonData) {
        logger.info("addWaitSynTask - 图库待同步任务队列队尾新增任务 imageStoreId：{}; jsonData: {}", imageStoreId, jsonData);
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(
            addWaitSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.INTEGER,
            0,
            new byte[][]{imageStoreId.getBytes(), jsonData.getBytes()}));
    }

    /**
     * Tries to take the per-store consume lock for this instance for lockHandleSynTaskSecond
     * seconds; callers treat 0 as acquired.
     */
    public Long lockHandleSynTask(String imageStoreId) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(
            lockHandleSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.INTEGER,
            0,
            new byte[][]{imageStoreId.getBytes(), serverInstanceId.getBytes(), lockHandleSynTaskSecond.getBytes()}));
    }

    public Long lockHeadSynTask(String imageStoreId) {
        // Unlike the other calls, one KEYS entry is declared, so the first store id is KEYS[1] and
        // the second store id, the instance id and the threshold are ARGV.
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(
            lockHeadSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.INTEGER,
            1,
            new byte[][]{imageStoreId.getBytes(), imageStoreId.getBytes(), serverInstanceId.getBytes(), String.valueOf(taskIsAllThreshold).getBytes()}));
    }

    /**
     * Reports the head as done for this instance; the script's result is not checked by
     * groupPersonSyn.
     */
    public Long handleSuccessSynTask(String imageStoreId) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(
            handleSuccessSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.INTEGER,
            0,
            new byte[][]{imageStoreId.getBytes(), serverInstanceId.getBytes()}));
    }

    /**
     * Failure counterpart of handleSuccessSynTask, called from both catch blocks and by the
     * periodic check.
     */
    public Long handleFailSynTask(String imageStoreId) {
        return redisTemplate.execute((RedisCallback<Long>) connection -> connection.eval(
            handleFailSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.INTEGER,
            0,
            new byte[][]{imageStoreId.getBytes(), serverInstanceId.getBytes()}));
    }

    /**
     * Sends this instance's id and the lock duration and logs the script's reply as text;
     * ReturnType.VALUE makes the reply arrive as raw bytes.
     */
    public void refreshHandleSynTaskLockExpireTime() {
        byte[] res = redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.eval(
            refreshHandleSynTaskRedisScript.getScriptAsString().getBytes(),
            ReturnType.VALUE,
            0,
            new byte[][]{serverInstanceId.getBytes(), lockHandleSynTaskSecond.getBytes()}));
        logger.info("CpImageStorePersonSynManager  refreshHandleSynTaskLockExpireTime : {}", new String(res));
    }

    /**
     * Recovery scan for stores whose work exists in Redis but whose lock keys are missing. Each
     * such store is reported as failed and then restarted through the normal lock path. A store
     * found in both passes is submitted twice, and the lock in handleGroupPersonSynTask decides
     * whether the second attempt proceeds.
     */
    public void checkHandleSynTaskException() {
        // Uses the Redis KEYS pattern match over the whole keyspace on each run.
        Set<String> synQueueHeadDataKeys = redisTemplate.keys(SYN_QUEUE_HEAD_DATA + "*");
        synQueueHeadDataKeys.forEach(synQueueHeadDataKey -> {
            // For example, "group_person_syn_queue_head_data:S1" yields "S1".
            String imageStoreId = synQueueHeadDataKey.replaceFirst(SYN_QUEUE_HEAD_DATA, "");
            // Any key starting with the store id and a colon counts as a live lock; only when none
            // exist is the store restarted.
            Set<String> lockKeys = redisTemplate.keys(imageStoreId + ":*");
            if (Collections3.isEmpty(lockKeys)) {
                logger.info("CpImageStorePersonSynManager  checkHandleSynTaskException 消费加锁");
                handleFailSynTask(imageStoreId);
                handleGroupPersonSynTask(imageStoreId);
            }
        });

        // Second pass over stores with queued tasks but no head, such as tasks queued by the
        // overloads that never start consumption.
        Set<String> waitSynTaskKeys = redisTemplate.keys(WAIT_SYN_TASK_KEY + "*");
        waitSynTaskKeys.forEach(waitSynTaskKey -> {
            String imageStoreId = waitSynTaskKey.replaceFirst(WAIT_SYN_TASK_KEY, "");
            Set<String> lockKeys = redisTemplate.keys(imageStoreId + ":*");
            if (Collections3.isEmpty(lockKeys)) {
                logger.info("CpImageStorePersonSynManager  checkHandleSynTaskException 未消费");
                handleFailSynTask(imageStoreId);
                handleGroupPersonSynTask(imageStoreId);
            }
        });
    }

}
