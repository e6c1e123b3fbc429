/*
 * Keeps each person's validity window in force in two ways: it applies image additions and
 * removals that are due now, and it turns future begin and end times into Quartz triggers.
 * addValidateData sorts a batch of changes into sets to apply now and into per-timestamp maps of
 * trigger entries to remove or add. It merges these and then edits the triggers, which are named
 * by their second-aligned millisecond timestamp, while holding a Redis lock for that timestamp.
 * syncDataToGroup applies one trigger's stored entries. delayAddValidateTrigger later schedules
 * the entries that were held back beyond the delay window.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.service.store.utils.SnowFlake;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.dto.SyncPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.service.organization.common.JsonUtils;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.task.sdk.client.TaskExecClient;
import cn.lansatec.task.sdk.starter.config.init.properties.QuartzTaskProperties;
import cn.hutool.core.collection.ConcurrentHashSet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 人员有效期校验任务管理
 */
@Service
public class CpImageStorePersonValidateManager {
    private static final Logger log = LoggerFactory.getLogger(CpImageStorePersonValidateManager.class);

    /**
     * Prefix of the Redis lock key; the trigger timestamp is appended, so edits to different
     * trigger times never block each other.
     */
    private final String VALIDATE_JOB_GROUP_LOCK = "validate_job_group_lock:";

    /**
     * Hold time in seconds passed as text to the lock script; it stays a String because it is sent
     * as raw bytes.
     */
    @Value("${group-person.syn.config.lock-validate-job-group-second:30}")
    private String lockValidateJobGroupSecond;
    /**
     * Total wait in seconds before validateJobGroupLock gives up; it is parsed with Long.valueOf
     * on every poll, so a non-numeric value throws there.
     */
    @Value("${group-person.syn.config.lock-validate-job-group-time-out:120}")
    private String lockValidateJobGroupTimeOut;
    /**
     * When true, triggers later than now plus delayAddValidateHour are not created here; their
     * status is left at 0 for delayAddValidateTrigger to pick up.
     */
    @Value("${group-person.syn.config.delay-add-validate-data:false}")
    private Boolean delayAddValidateData;
    /**
     * Width of the delay window in hours; the default 48 gives 48*60*60*1000 = 172,800,000 ms
     * added to the current time.
     */
    @Value("${group-person.syn.config.delay-add-validate-hour:48}")
    private Long delayAddValidateHour;

    @Autowired
    private QuartzTaskProperties quartzTaskProperties;

    @Autowired
    private TaskExecClient taskExecClient;

    @Autowired
    private CpImageStorePersonTxHandler cpImageStorePersonTxHandler;

    @Autowired
    private CpImageStoreSyncManager cpImageStoreSyncManager;

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private DefaultRedisScript<String> lockValidateJobRedisScript;

    @Autowired
    private DefaultRedisScript<String> unlockValidateJobRedisScript;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    /**
     * 新增有效时间校验数据流程
     * 走定时任务定时触发
     */
    public void addValidateData(List<SyncPersonDTO> syncPersonList) {
        // The collections below are concurrent or synchronized because the parallel stream's
        // forEach writes to them from several threads at once.
        log.info("bind接口service 查询syncPersonList：{}", JSONObject.toJSONString(syncPersonList));

        //结果集
        Set<SyncPersonDTO> deleteSet = new ConcurrentHashSet<>(); //删除合集
        Map<Long, Set<SyncPersonLocal>> addMap = new ConcurrentHashMap<>(); //新增map
        Map<Long, Set<SyncPersonLocal>> removeMap = new ConcurrentHashMap<>(); //移除map
        Set<SyncPersonDTO> addSet = new ConcurrentHashSet<>(); //新增合集（即时生效）
        Set<String> changeGroupIdSet = Collections.synchronizedSet(Sets.newHashSet());
        //当前时间
        long currentTime = System.currentTimeMillis();
        //循环比对有效期
        syncPersonList.parallelStream().forEach(syncPersonDTO1 -> {
            //毫秒置零优化比较
            syncPersonDTO1.setOldExpiryBeginDate(Optional.ofNullable(syncPersonDTO1.getOldExpiryBeginDate())
                    .map(date1 -> date1 / 1000 * 1000)
                    .orElse(null));
            syncPersonDTO1.setOldExpiryEndDate(Optional.ofNullable(syncPersonDTO1.getOldExpiryEndDate())
                    .map(date1 -> date1 / 1000 * 1000)
                    .orElse(null));
            syncPersonDTO1.setNewExpiryBeginDate(Optional.ofNullable(syncPersonDTO1.getNewExpiryBeginDate())
                    .map(date1 -> date1 / 1000 * 1000)
                    .orElse(null));
            syncPersonDTO1.setNewExpiryEndDate(Optional.ofNullable(syncPersonDTO1.getNewExpiryEndDate())
                    .map(date1 -> date1 / 1000 * 1000)
                    .orElse(null));

            // Every touched image store is recorded whatever the action, so devices are told of
            // each store in the batch at the end.
            changeGroupIdSet.add(syncPersonDTO1.getImageStoreId());

            // -1 deletes, 0 adds and 1 updates; any other action value falls through every case,
            // and only its store id is recorded.
            switch (syncPersonDTO1.getAction()) {
                case -1:
                    delDataManager(currentTime, syncPersonDTO1, deleteSet, removeMap, addMap);

                    break;
                case 0:
                    addDataManager(currentTime, syncPersonDTO1, addSet, removeMap, addMap);
                    break;
                case 1:
                    updateDataManage(currentTime, syncPersonDTO1, deleteSet, addSet, removeMap, addMap);
                    break;
            }
        });

        //合并syncPersonDTO
        Iterator<SyncPersonDTO> iterator = addSet.iterator();
        // An item present in both addSet and deleteSet, by SyncPersonDTO equality, cancels out and
        // is dropped from both. An add with a blank imageId is also dropped, because there is no
        // image to push.
        while (iterator.hasNext()) {
            SyncPersonDTO syncPersonDTO = iterator.next();
            if (deleteSet.contains(syncPersonDTO)) {
                deleteSet.remove(syncPersonDTO);
                iterator.remove();
            } else {
                if (StringUtils.isBlank(syncPersonDTO.getImageId())) {
                    iterator.remove();
                }
            }
        }

        //合并后结果处理
        Scheduler scheduler = taskExecClient.getScheduler(quartzTaskProperties.getSchedulerName());
        // Removals run before additions so that a trigger's stored list is pruned first; additions
        // for the same timestamp are then folded into the same reschedule.
        for (Map.Entry<Long, Set<SyncPersonLocal>> entry : removeMap.entrySet()) {
            Long key = entry.getKey();
            // A fresh SnowFlake id identifies this holder; the same value is passed to unlock.
            Long lockValue = SnowFlake.nextId();
            try {
                //加锁
                if (validateJobGroupLock(key, lockValue)) {
                    TriggerKey triggerKey = TriggerKey.triggerKey(key.toString(), "QZ_PERSON_VALIDATE_JOB");
                    Trigger trigger = scheduler.getTrigger(triggerKey);
                    // The continue still runs the finally block, so the lock is released. The
                    // addMap entry for this key stays in place and is handled by the add loop
                    // below.
                    if (trigger == null) {
                        continue;
                    }
                    String dataSet = trigger.getJobDataMap().getString("VALIDATE_TRIGGER_KEY");
                    if (StringUtils.isNotBlank(dataSet)) {
                        List<SyncPersonLocal> syncPersonDTOS = JsonUtils.toObjList(dataSet, SyncPersonLocal.class);
                        // Removal uses SyncPersonLocal.equals, so an entry matches only when all
                        // four fields, including action, are equal.
                        syncPersonDTOS = removeAll(syncPersonDTOS, entry.getValue());
                        //合并同一时间点的addMap数据，并从addMap中移除，避免重复
                        if (addMap.containsKey(key)) {
                            Set<SyncPersonLocal> keyAddSet = addMap.get(key);
                            syncPersonDTOS = addAll(syncPersonDTOS, keyAddSet);
                            addMap.remove(key);
                        }
                        trigger.getJobDataMap().put("VALIDATE_TRIGGER_KEY", JsonUtils.toJson(syncPersonDTOS));
                        // rescheduleJob replaces the stored trigger with this one, which carries
                        // the rewritten job data. Without it the JobDataMap change would stay only
                        // on this in-memory copy.
                        scheduler.rescheduleJob(triggerKey, trigger);
                    }
                } else {
                    log.error("CpImageStorePersonValidateManager addValidateData removeJob time out");
                }

            } catch (SchedulerException e) {
                log.error("获取trigger异常：{}", e.getLocalizedMessage());
            } catch (Exception e) {
                log.error("移除trigger未知异常：{}", e.getMessage());
            } finally {
                //解锁
                validateJobGroupUnLock(key, lockValue);
            }
        }

        // Each non-empty timestamp either gets a new trigger or has its entries appended to the
        // trigger already stored under that name.
        for (Map.Entry<Long, Set<SyncPersonLocal>> entry : addMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Long key = entry.getKey();
                Long lockValue = SnowFlake.nextId();
                // For example, with now = 1,000,000 and the default 48 hours, addValidateTime is
                // 173,800,000. With the delay switch on, a key of 200,000,000 is skipped before
                // any lock is taken.
                final Long addValidateTime = currentTime + delayAddValidateHour * 60 * 60 * 1000;
                if (delayAddValidateData && key > addValidateTime) {
                    continue;
                }
                try {
                    //加锁
                    if (validateJobGroupLock(key, lockValue)) {
                        TriggerKey triggerKey = TriggerKey.triggerKey(key.toString(), "QZ_PERSON_VALIDATE_JOB");
                        Trigger trigger = scheduler.getTrigger(triggerKey);
                        // A missing trigger is created against the PERSON_VALIDATE_JOB_NAME job,
                        // starting at the timestamp itself and carrying this timestamp's entries
                        // as JSON.
                        if (trigger == null) {
                            trigger = TriggerBuilder.newTrigger()
                                    .withIdentity(key.toString(), "QZ_PERSON_VALIDATE_JOB")
                                    .withDescription("trigger at:" + key)
                                    .forJob("PERSON_VALIDATE_JOB_NAME", "QZ_PERSON_VALIDATE_JOB")
                                    .startAt(new Date(key))
                                    .usingJobData("VALIDATE_TRIGGER_KEY", JsonUtils.toJson(entry.getValue()))
                                    .build();
                            scheduler.scheduleJob(trigger);
                        } else {
                            // Existing data is blank-checked so that a trigger with empty data
                            // starts from an empty list instead of failing to parse.
                            String dataSet = trigger.getJobDataMap().getString("VALIDATE_TRIGGER_KEY");
                            List<SyncPersonLocal> syncPersonDtoList;
                            if (StringUtils.isNotBlank(dataSet)) {
                                syncPersonDtoList = JsonUtils.toObjList(dataSet, SyncPersonLocal.class);
                            } else {
                                syncPersonDtoList = Lists.newArrayList();
                            }
                            syncPersonDtoList = addAll(syncPersonDtoList, entry.getValue());
                            trigger.getJobDataMap().put("VALIDATE_TRIGGER_KEY", JsonUtils.toJson(syncPersonDtoList));
                            scheduler.rescheduleJob(triggerKey, trigger);
                        }
                    } else {
                        log.error("CpImageStorePersonValidateManager addValidateData addOrModJob time out");
                    }
                } catch (SchedulerException e) {
                    log.error("添加trigger异常：{}", e.getLocalizedMessage());
                } catch (Exception e) {
                    log.error("添加trigger未知异常：{}", e.getMessage());
                } finally {
                    //解锁
                    validateJobGroupUnLock(key, lockValue);
                }
            }
        }
        //更新有效期状态
        updateExpiryDateStatus(currentTime, syncPersonList);

        // Deletions are applied per image store before additions, and the last argument false
        // marks removal; the add loop below passes true.
        Map<String, List<SyncPersonDTO>> deleteImageMap = deleteSet.parallelStream().collect(Collectors.groupingBy(SyncPersonDTO::getImageStoreId));
        for (Map.Entry<String, List<SyncPersonDTO>> entry : deleteImageMap.entrySet()) {
            Set<String> keySet = entry.getValue().parallelStream().map(SyncPersonDTO::getImageId).collect(Collectors.toSet());
            cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, false);
        }
        Map<String, List<SyncPersonDTO>> addImageMap = addSet.parallelStream().collect(Collectors.groupingBy(SyncPersonDTO::getImageStoreId));
        for (Map.Entry<String, List<SyncPersonDTO>> entry : addImageMap.entrySet()) {
            Set<String> keySet = entry.getValue().parallelStream().map(SyncPersonDTO::getImageId).collect(Collectors.toSet());
            cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, true);
        }

        //通知设备进行同步
        cpImageStoreSyncManager.sendChangeToDevice(changeGroupIdSet, false);
    }

    /**
     * Writes both expiry statuses for each item in the list, one row at a time by its
     * groupPersonRefId. Status 0 marks a date left beyond the delay window, and 1 marks everything
     * else, including null dates.
     */
    private void updateExpiryDateStatus(Long currentTime, List<SyncPersonDTO> syncPersonList) {
        GroupPersonRef groupPersonRef = new GroupPersonRef();
        syncPersonList.stream()
                .forEach(syncPerson -> {
                    // The threshold is recomputed per item from the same currentTime, so it is
                    // identical for every item in the call.
                    final Long addValidateTime = currentTime + delayAddValidateHour * 60 * 60 * 1000;
                    groupPersonRef.setId(syncPerson.getGroupPersonRefId());
                    groupPersonRef.setExpiryBeginDateStatus(1);
                    // Example: with the delay switch on, now = 0 and a 48-hour window, a new begin
                    // date 49 hours ahead exceeds 172,800,000 ms, so the begin status becomes 0.
                    if (delayAddValidateData && null != syncPerson.getNewExpiryBeginDate() && syncPerson.getNewExpiryBeginDate() > addValidateTime) {
                        groupPersonRef.setExpiryBeginDateStatus(0);
                    }
                    groupPersonRef.setExpiryEndDateStatus(1);
                    if (delayAddValidateData && null != syncPerson.getNewExpiryEndDate() && syncPerson.getNewExpiryEndDate() > addValidateTime) {
                        groupPersonRef.setExpiryEndDateStatus(0);
                    }
                    // One GroupPersonRef is reused across iterations; this is possible only
                    // because the stream is sequential and each update is issued before the next
                    // item overwrites it.
                    Set<String> ids = new HashSet<>();
                    ids.add(groupPersonRef.getId());
                    groupPersonRefMapper.updateStatusByIds(groupPersonRef, ids);
                });
    }

    /**
     * 服务时间组内lock
     */
    private boolean validateJobGroupLock(Long key, Long lockValue) {
        // Returns true once the lock script reports success, or false after the configured
        // timeout. Callers skip the trigger edit on false.
        Long start = System.currentTimeMillis();
        log.info("CpImageStorePersonValidateManager validateJobGroupLock：{},{},{}", key, lockValue, start);
        // The key is per timestamp, for example "validate_job_group_lock:" followed by the trigger
        // time in milliseconds.
        String lockKey = VALIDATE_JOB_GROUP_LOCK + key;
        // Polls every 100 ms until the script returns 0 or the wait reaches
        // lockValidateJobGroupTimeOut seconds, longer than the lock of lockValidateJobGroupSecond
        // seconds that another call may hold.
        while (true) {
            // The script runs with zero declared KEYS; the lock key, this caller's value and the
            // hold seconds all travel as ARGV, in that order.
            Long lockResult = redisTemplate
                    .execute((RedisCallback<Long>) connection -> connection.eval(
                            lockValidateJobRedisScript.getScriptAsString().getBytes(),
                            ReturnType.INTEGER,
                            0,
                            lockKey.getBytes(),
                            String.valueOf(lockValue).getBytes(),
                            lockValidateJobGroupSecond.getBytes()));
            // A result of 0 means the lock was taken for this caller; any other value means
            // another holder has it, and the loop retries.
            if (0 == lockResult) {
                log.info("CpImageStorePersonValidateManager validateJobGroupLock success:{}", key);
                return true;
            }

            long waitTime = System.currentTimeMillis() - start;
            log.info("CpImageStorePersonValidateManager validateJobGroupLock wait：{},{}", key, waitTime);
            // With the default 120 seconds and 100 ms sleeps, this allows roughly 1,200 attempts
            // before giving up.
            if (waitTime >= Long.valueOf(lockValidateJobGroupTimeOut) * 1000) {
                log.info("CpImageStorePersonValidateManager validateJobGroupLock wait out:{}", key);
                return false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                log.error("CpImageStorePersonValidateManager validateJobGroupLock sleep error:", e);
                // Restores the thread's interrupt flag; the loop still continues and ends only on
                // success or timeout.
                Thread.currentThread().interrupt();
            }
        }

    }

    /**
     * 服务时间组内unlock
     */
    private boolean validateJobGroupUnLock(Long key, Long lockValue) {
        // Runs from the callers' finally blocks on every path, including after a lock timeout, and
        // sends the same key and value used to lock.
        log.info("CpImageStorePersonValidateManager validateJobGroupUnLock：{},{}", key, lockValue);
        String lockKey = VALIDATE_JOB_GROUP_LOCK + key;
        Long lockResult = redisTemplate
                .execute((RedisCallback<Long>) connection -> connection.eval(
                        unlockValidateJobRedisScript.getScriptAsString().getBytes(),
                        ReturnType.INTEGER,
                        0,
                        lockKey.getBytes(),
                        String.valueOf(lockValue).getBytes()));
        // 0 means the script released the lock; any other result is only logged, and callers
        // ignore the returned boolean.
        if (0 == lockResult) {
            log.info("CpImageStorePersonValidateManager validateJobGroupUnLock success：{},{}", key, lockValue);
            return true;
        } else {
            log.error("CpImageStorePersonValidateManager validateJobGroupUnLock fail：{},{}", key, lockValue);
            return false;
        }
    }


    /**
     * Always queues the person's current image for removal now. It cancels trigger entries at both
     * old dates, and schedules entries for any new dates still in the future.
     */
    private void delDataManager(long currentTime, SyncPersonDTO syncPersonDTO, Set<SyncPersonDTO> deleteSet, Map<Long, Set<SyncPersonLocal>> removeMap, Map<Long, Set<SyncPersonLocal>> addMap) {
        Long oldExpiryBeginDate = syncPersonDTO.getOldExpiryBeginDate();
        Long oldExpiryEndDate = syncPersonDTO.getOldExpiryEndDate();
        Long newExpiryBeginDate = syncPersonDTO.getNewExpiryBeginDate();
        Long newExpiryEndDate = syncPersonDTO.getNewExpiryEndDate();

        //加入删除范围
        deleteSet.add(syncPersonDTO);

        //validateJob移除
        if (oldExpiryBeginDate != null) {
            // Old begin dates are removed with action 0 and old end dates with action -1, matching
            // how they were added, since SyncPersonLocal equality includes action.
            Set<SyncPersonLocal> removeAddSet = removeMap.computeIfAbsent(oldExpiryBeginDate,
                    k -> new ConcurrentHashSet<>());
            removeAddSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
        }
        if (oldExpiryEndDate != null) {
            Set<SyncPersonLocal> removeEndSet = removeMap.computeIfAbsent(oldExpiryEndDate,
                    k -> new ConcurrentHashSet<>());
            removeEndSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));
        }

        //新增validate
        if (newExpiryBeginDate != null && newExpiryBeginDate > currentTime) {
            // Only strictly future dates get a trigger; a date at or before currentTime gets none.
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryBeginDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
        }
        if (newExpiryEndDate != null && newExpiryEndDate > currentTime) {
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryEndDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));
        }
    }

    /**
     * Example: with now = 100, begin 50 and end 200, the person goes into addSet now and an action
     * -1 entry is queued at 200. With end 90 instead, the person is removed from addSet again and
     * no end trigger is queued.
     */
    private void addDataManager(long currentTime, SyncPersonDTO syncPersonDTO, Set<SyncPersonDTO> addSet, Map<Long, Set<SyncPersonLocal>> removeMap, Map<Long, Set<SyncPersonLocal>> addMap) {
        Long oldExpiryBeginDate = syncPersonDTO.getOldExpiryBeginDate();
        Long oldExpiryEndDate = syncPersonDTO.getOldExpiryEndDate();
        Long newExpiryBeginDate = syncPersonDTO.getNewExpiryBeginDate();
        Long newExpiryEndDate = syncPersonDTO.getNewExpiryEndDate();

        // A null or past begin date means the window has already opened, so the image is added
        // immediately instead of waiting for a trigger.
        if (newExpiryBeginDate != null && newExpiryBeginDate > currentTime) {
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryBeginDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
        } else {
            //即时生效加入新增
            addSet.add(syncPersonDTO);
        }
        // This check runs after the begin branch, so an already-ended window undoes the immediate
        // add made just above.
        if (newExpiryEndDate != null && newExpiryEndDate <= currentTime) {
            //已失效直接移除
            addSet.remove(syncPersonDTO);
        } else if (newExpiryEndDate != null) {
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryEndDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));
        }

        //validateJob移除
        if (oldExpiryBeginDate != null) {
            // Entries stored at the old dates are cancelled even when those dates equal the new
            // ones. The remove loop then folds the re-added entries back into the same trigger.
            Set<SyncPersonLocal> removeAddSet = removeMap.computeIfAbsent(oldExpiryBeginDate,
                    k -> new ConcurrentHashSet<>());
            removeAddSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
        }
        if (oldExpiryEndDate != null) {
            Set<SyncPersonLocal> removeEndSet = removeMap.computeIfAbsent(oldExpiryEndDate,
                    k -> new ConcurrentHashSet<>());
            removeEndSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));
        }
    }

    /**
     * An update may swap the image, the window or both. It adds the image now if the new window is
     * open, deletes the old or current image if needed, and moves trigger entries from the old
     * dates to the new ones.
     */
    private void updateDataManage(long currentTime,
                                  SyncPersonDTO syncPersonDTO,
                                  Set<SyncPersonDTO> deleteSet,
                                  Set<SyncPersonDTO> addSet,
                                  Map<Long, Set<SyncPersonLocal>> removeMap,
                                  Map<Long, Set<SyncPersonLocal>> addMap) {
        String oldImageId = syncPersonDTO.getOldImageId();
        Long oldExpiryBeginDate = syncPersonDTO.getOldExpiryBeginDate();
        Long oldExpiryEndDate = syncPersonDTO.getOldExpiryEndDate();
        Long newExpiryBeginDate = syncPersonDTO.getNewExpiryBeginDate();
        Long newExpiryEndDate = syncPersonDTO.getNewExpiryEndDate();


        //新增 - 新的有效期范围生效中生效
        boolean addFlag = (newExpiryBeginDate == null || newExpiryBeginDate <= currentTime)
                && (newExpiryEndDate == null || newExpiryEndDate > currentTime);
        // Example: with now = 100, a null begin and end 200, addFlag is true. With begin 150 it is
        // false, and a begin entry is scheduled at 150 instead.
        if (addFlag) {
            addSet.add(syncPersonDTO);
        }
        //删除 - 有旧图片ID，则删除旧图
        if (StringUtils.isNotBlank(oldImageId)) {
            // The copy carries the old imageId so that the deletion targets the replaced image
            // while keeping the other fields of the update.
            SyncPersonDTO delDto = new SyncPersonDTO();
            BeanCopyUtils.copyProperties(syncPersonDTO, delDto);
            delDto.setImageId(oldImageId);

            deleteSet.add(delDto);
        } else { //无旧图片ID时，旧有效期生效中则删除当前图片
            // With no old image, the current image is deleted only if the old window was open now.
            // An image never pushed under the old window is left alone.
            boolean delFlag = StringUtils.isBlank(oldImageId)
                    && (oldExpiryBeginDate == null || oldExpiryBeginDate <= currentTime)
                    && (oldExpiryEndDate == null || oldExpiryEndDate > currentTime);
            if (delFlag) {
                deleteSet.add(syncPersonDTO);
            }
        }


        //validateJob移除
        if (oldExpiryBeginDate != null) {
            // Old trigger entries were stored under the image in force then, so the old imageId is
            // used when present; otherwise the unchanged current image is used.
            Set<SyncPersonLocal> removeAddSet = removeMap.computeIfAbsent(oldExpiryBeginDate,
                    k -> new ConcurrentHashSet<>());
            if (StringUtils.isNotBlank(oldImageId)) {
                removeAddSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                        syncPersonDTO.getImageStoreId(), oldImageId, 0));
            } else {
                removeAddSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                        syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
            }
        }
        if (oldExpiryEndDate != null) {
            Set<SyncPersonLocal> removeEndSet = removeMap.computeIfAbsent(oldExpiryEndDate,
                    k -> new ConcurrentHashSet<>());
            if (StringUtils.isNotBlank(oldImageId)) {
                removeEndSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                        syncPersonDTO.getImageStoreId(), oldImageId, -1));
            } else {
                removeEndSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                        syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));

            }
        }

        //新增validate
        if (newExpiryBeginDate != null && newExpiryBeginDate > currentTime) {
            // New entries always use the current imageId, so later removals by an update will find
            // them under that image.
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryBeginDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), 0));
        }
        if (newExpiryEndDate != null && newExpiryEndDate > currentTime) {
            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(newExpiryEndDate, k -> new ConcurrentHashSet<>());
            timeSet.add(new SyncPersonLocal(syncPersonDTO.getGroupPersonRefId(),
                    syncPersonDTO.getImageStoreId(), syncPersonDTO.getImageId(), -1));
        }
    }

    /**
     * Entry stored in a trigger's JSON job data. Its action is 0 when the image should take effect
     * at the trigger time and -1 when it should expire.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    @Setter
    @Getter
    private static class SyncPersonLocal {
        /**
         * 组织人员关系表ID
         */
        private String groupPersonRefId;
        /**
         * 图库ID
         */
        private String imageStoreId;
        /**
         * 图片ID
         */
        private String imageId;
        /**
         * 操作类型，0生效，-1失效
         */
        private int action;


        /**
         * Compares all four fields null-safely. List.remove in removeAll and the set merges depend
         * on this, and hashCode below hashes the same fields to stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof SyncPersonLocal)) {
                return false;
            }
            final SyncPersonLocal other = (SyncPersonLocal) o;
            return this.getAction() == other.getAction()
                    && (this.getGroupPersonRefId() == null && other.getGroupPersonRefId() == null ||
                    this.getGroupPersonRefId() != null && this.getGroupPersonRefId().equals(other.getGroupPersonRefId()))
                    && (this.getImageId() == null && other.getImageId() == null ||
                    this.getImageId() != null && this.getImageId().equals(other.getImageId()))
                    && (this.getImageStoreId() == null && other.getImageStoreId() == null ||
                    this.getImageStoreId() != null && this.getImageStoreId().equals(other.getImageStoreId()));
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupPersonRefId, imageStoreId, imageId, action);
        }
    }

    /**
     * 组task同步数据
     *
     * @param dataJson
     */
    public void syncDataToGroup(String dataJson) {
        // Parses the JSON as SyncPersonLocal entries, the type this class serializes into trigger
        // data, and applies them: deletions, then additions, then status updates, then device
        // notification.
        log.info("CpImageStorePersonValidateManager syncDataToGroup start dataJson：{}", dataJson);
        List<SyncPersonLocal> syncPersonDTOS = JsonUtils.toObjList(dataJson, SyncPersonLocal.class);

        // Grouping by action gives at most the keys 0 and -1 for entries written here; either list
        // may be null when absent, hence the empty checks.
        Map<Integer, List<SyncPersonLocal>> map = syncPersonDTOS.parallelStream()
                .collect(Collectors.groupingBy(SyncPersonLocal::getAction));
        List<SyncPersonLocal> addList = map.get(0);
        List<SyncPersonLocal> deleteList = map.get(-1);

        // Deletions run before additions, so an entry that expires and another that takes effect
        // in the same trigger are both applied in a fixed order.
        if (!CollectionUtils.isEmpty(deleteList)) {
            Map<String, List<SyncPersonLocal>> deleteMap = deleteList.parallelStream()
                    .collect(Collectors.groupingBy(SyncPersonLocal::getImageStoreId));
            for (Map.Entry<String, List<SyncPersonLocal>> entry : deleteMap.entrySet()) {
                Set<String> keySet = entry.getValue().parallelStream()
                        .map(SyncPersonLocal::getImageId)
                        .collect(Collectors.toSet());
                cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, false);
            }
        }

        if (!CollectionUtils.isEmpty(addList)) {
            Map<String, List<SyncPersonLocal>> addMap = addList.parallelStream()
                    .collect(Collectors.groupingBy(SyncPersonLocal::getImageStoreId));
            for (Map.Entry<String, List<SyncPersonLocal>> entry : addMap.entrySet()) {
                Set<String> keySet = entry.getValue().parallelStream()
                        .map(SyncPersonLocal::getImageId)
                        .collect(Collectors.toSet());
                cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, true);
            }
        }
        //修改生效状态
        if (!CollectionUtils.isEmpty(addList)) {
            // Status 0 is passed for refs whose images were added and 1 for refs whose images were
            // removed.
            Set<String> addRefIds = addList.parallelStream()
                    .map(SyncPersonLocal::getGroupPersonRefId)
                    .collect(Collectors.toSet());
            cpImageStorePersonTxHandler.updateGroupPersonRefStatus((short) 0, addRefIds);
        }

        if (!CollectionUtils.isEmpty(deleteList)) {
            Set<String> deleteRefIds = deleteList.parallelStream()
                    .map(SyncPersonLocal::getGroupPersonRefId)
                    .collect(Collectors.toSet());
            cpImageStorePersonTxHandler.updateGroupPersonRefStatus((short) 1, deleteRefIds);
        }
        //通知设备进行同步
        if (!CollectionUtils.isEmpty(syncPersonDTOS)) {
            // Only stores named in this trigger's entries are notified, with the second argument
            // true, unlike the false used by addValidateData.
            Set<String> changeGroupIdSet = syncPersonDTOS.parallelStream()
                    .map(SyncPersonLocal::getImageStoreId)
                    .collect(Collectors.toSet());
            cpImageStoreSyncManager.sendChangeToDevice(changeGroupIdSet, true);
        }
        log.info("CpImageStorePersonValidateManager syncDataToGroup end");
    }

    /**
     * Removes at most one list occurrence per set element, the first equal one. Duplicates already
     * in the list beyond that remain.
     */
    private static List<SyncPersonLocal> removeAll(List<SyncPersonLocal> list, Set<SyncPersonLocal> set) {
        if (set != null && !set.isEmpty()) {
            for (Iterator<SyncPersonLocal> it = set.iterator(); it.hasNext(); ) {
                list.remove(it.next());
            }
        }
        return list;
    }

    /**
     * Appends every set element without checking whether an equal entry is already in the list.
     */
    private static List<SyncPersonLocal> addAll(List<SyncPersonLocal> list, Set<SyncPersonLocal> set) {
        if (!CollectionUtils.isEmpty(set)) {
            for (Iterator<SyncPersonLocal> it = set.iterator(); it.hasNext(); ) {
                list.add(it.next());
            }
        }
        return list;
    }

    /**
     * 延时N小时后trigger添加
     */
    public void delayAddValidateTrigger() {
        // This whole path is inactive unless the delay switch is on, because nothing else leaves a
        // status at 0.
        if (!delayAddValidateData) {
            log.debug("DelayPersonValidateTask 未开启延迟添加定时任务开关");
            return;
        }
        Long currentTime = System.currentTimeMillis();
        // The query window runs from now to now plus the delay, for example now to now +
        // 172,800,000 ms with 48 hours. Only rows left at status 0 are asked for.
        Long delayTime = currentTime + delayAddValidateHour * 60 * 60 * 1000;
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setStartTime(currentTime);
        queryGroupPersonDTO.setEndTime(delayTime);
        queryGroupPersonDTO.setExpiryBeginDateStatus(0);
        queryGroupPersonDTO.setExpiryEndDateStatus(0);
        //SQL查询
        List<GroupPersonRef> waitAddValidateList = groupPersonRefMapper.queryByExpiryDateStatus(queryGroupPersonDTO);
        // An empty result is only logged; processing continues, and the steps below do nothing for
        // an empty list.
        if (CollectionUtils.isEmpty(waitAddValidateList)) {
            log.debug("[{}-{}]时间范围内没有需要添加的trigger", queryGroupPersonDTO.getStartTime(), queryGroupPersonDTO.getEndTime());
        }
        //结果集
        Map<Long, Set<SyncPersonLocal>> addMap = new ConcurrentHashMap<>(); //新增map
        Set<SyncPersonDTO> addSet = new ConcurrentHashSet<>(); //新增合集（即时生效）
        Set<SyncPersonDTO> deleteSet = new ConcurrentHashSet<>(); //删除合集
        Set<String> changeGroupIdSet = Sets.newHashSet();

        //汇总同步结果
        List<SyncPersonDTO> syncPersonList = Lists.newArrayListWithCapacity(waitAddValidateList.size());

        // Rows are sorted by begin date before processing; the loop then truncates each date to
        // whole seconds so that it matches trigger names built elsewhere.
        waitAddValidateList = waitAddValidateList.stream().sorted(Comparator.comparing(GroupPersonRef::getExpiryBeginDate)).collect(Collectors.toList());
        //遍历list
        waitAddValidateList.stream()
                .forEach(waitAddValidate -> {
                    //毫秒置零优化比较
                    waitAddValidate.setExpiryBeginDate(Optional.ofNullable(waitAddValidate.getExpiryBeginDate())
                            .map(date1 -> date1 / 1000 * 1000)
                            .orElse(null));
                    waitAddValidate.setExpiryEndDate(Optional.ofNullable(waitAddValidate.getExpiryEndDate())
                            .map(date1 -> date1 / 1000 * 1000)
                            .orElse(null));
                    // A plain HashSet is enough here because this stream is sequential, unlike the
                    // parallel stream in addValidateData.
                    changeGroupIdSet.add(waitAddValidate.getImageStoreId());
                    //开始时间处理
                    if (waitAddValidate.getExpiryBeginDateStatus() == 0) {
                        // A DTO is built per pending status: action 0 for the begin date and -1
                        // for the end date. Each one goes into syncPersonList so that its status
                        // is rewritten afterwards.
                        SyncPersonDTO addSyncPersonDTO = cpImageStorePersonTxHandler.generateSyncPersonDTO(waitAddValidate, 0, null, null);

                        syncPersonList.add(addSyncPersonDTO);

                        // A begin date already reached means the image is added now. A date inside
                        // the window gets a trigger, and a date still beyond the window gets
                        // neither.
                        if (waitAddValidate.getExpiryBeginDate() <= currentTime) {
                            addSet.add(addSyncPersonDTO);
                        } else if (waitAddValidate.getExpiryBeginDate() <= delayTime) {
                            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(waitAddValidate.getExpiryBeginDate(), k -> new ConcurrentHashSet<>());
                            timeSet.add(new SyncPersonLocal(addSyncPersonDTO.getGroupPersonRefId(),
                                    addSyncPersonDTO.getImageStoreId(), addSyncPersonDTO.getImageId(), 0));
                        }
                    }
                    //结束时间处理
                    if (waitAddValidate.getExpiryEndDateStatus() == 0) {
                        SyncPersonDTO deleteSyncPersonDTO = cpImageStorePersonTxHandler.generateSyncPersonDTO(waitAddValidate, -1, null, null);

                        syncPersonList.add(deleteSyncPersonDTO);

                        // An end date already reached queues a deletion now. A date inside the
                        // window gets an action -1 trigger entry.
                        if (waitAddValidate.getExpiryEndDate() <= currentTime) {
                            deleteSet.add(deleteSyncPersonDTO);
                        } else if (waitAddValidate.getExpiryEndDate() <= delayTime) {
                            Set<SyncPersonLocal> timeSet = addMap.computeIfAbsent(waitAddValidate.getExpiryEndDate(), k -> new ConcurrentHashSet<>());
                            timeSet.add(new SyncPersonLocal(deleteSyncPersonDTO.getGroupPersonRefId(),
                                    deleteSyncPersonDTO.getImageStoreId(), deleteSyncPersonDTO.getImageId(), -1));
                        }
                    }
                });

        //合并syncPersonDTO
        Iterator<SyncPersonDTO> iterator = addSet.iterator();
        // Same cancellation as in addValidateData: a person both added and deleted in this pass
        // drops out of both sets, and adds with a blank imageId are discarded.
        while (iterator.hasNext()) {
            SyncPersonDTO syncPersonDTO = iterator.next();
            if (deleteSet.contains(syncPersonDTO)) {
                deleteSet.remove(syncPersonDTO);
                iterator.remove();
            } else {
                if (StringUtils.isBlank(syncPersonDTO.getImageId())) {
                    iterator.remove();
                }
            }
        }
        //合并后结果处理
        Scheduler scheduler = taskExecClient.getScheduler(quartzTaskProperties.getSchedulerName());

        // Unlike addValidateData there is no removal pass, and entries are added under the same
        // per-timestamp lock and naming scheme. No delay skip is needed, since keys were limited
        // to the window above.
        for (Map.Entry<Long, Set<SyncPersonLocal>> entry : addMap.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                Long key = entry.getKey();
                Long lockValue = SnowFlake.nextId();
                try {
                    //加锁
                    if (validateJobGroupLock(key, lockValue)) {
                        TriggerKey triggerKey = TriggerKey.triggerKey(key.toString(), "QZ_PERSON_VALIDATE_JOB");
                        Trigger trigger = scheduler.getTrigger(triggerKey);
                        if (trigger == null) {
                            trigger = TriggerBuilder.newTrigger()
                                    .withIdentity(key.toString(), "QZ_PERSON_VALIDATE_JOB")
                                    .withDescription("trigger at:" + key)
                                    .forJob("PERSON_VALIDATE_JOB_NAME", "QZ_PERSON_VALIDATE_JOB")
                                    .startAt(new Date(key))
                                    .usingJobData("VALIDATE_TRIGGER_KEY", JsonUtils.toJson(entry.getValue()))
                                    .build();
                            scheduler.scheduleJob(trigger);
                        } else {
                            String dataSet = trigger.getJobDataMap().getString("VALIDATE_TRIGGER_KEY");
                            List<SyncPersonLocal> syncPersonDtoList;
                            if (StringUtils.isNotBlank(dataSet)) {
                                syncPersonDtoList = JsonUtils.toObjList(dataSet, SyncPersonLocal.class);
                            } else {
                                syncPersonDtoList = Lists.newArrayList();
                            }
                            syncPersonDtoList = addAll(syncPersonDtoList, entry.getValue());
                            trigger.getJobDataMap().put("VALIDATE_TRIGGER_KEY", JsonUtils.toJson(syncPersonDtoList));
                            scheduler.rescheduleJob(triggerKey, trigger);
                        }
                    } else {
                        log.error("CpImageStorePersonValidateManager addValidateData addOrModJob time out");
                    }
                } catch (SchedulerException e) {
                    log.error("添加trigger异常：{}", e.getLocalizedMessage());
                } catch (Exception e) {
                    log.error("添加trigger未知异常：{}", e.getMessage());
                } finally {
                    //解锁
                    validateJobGroupUnLock(key, lockValue);
                }
            }
        }
        //更新有效期状态
        updateExpiryDateStatus(currentTime, syncPersonList);

        // Applies the immediate removals and then the additions per image store, as in
        // addValidateData, before devices for every touched store are notified.
        Map<String, List<SyncPersonDTO>> deleteImageMap = deleteSet.parallelStream().collect(Collectors.groupingBy(SyncPersonDTO::getImageStoreId));
        for (Map.Entry<String, List<SyncPersonDTO>> entry : deleteImageMap.entrySet()) {
            Set<String> keySet = entry.getValue().parallelStream().map(SyncPersonDTO::getImageId).collect(Collectors.toSet());
            cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, false);
        }
        Map<String, List<SyncPersonDTO>> addImageMap = addSet.parallelStream().collect(Collectors.groupingBy(SyncPersonDTO::getImageStoreId));
        for (Map.Entry<String, List<SyncPersonDTO>> entry : addImageMap.entrySet()) {
            Set<String> keySet = entry.getValue().parallelStream().map(SyncPersonDTO::getImageId).collect(Collectors.toSet());
            cpImageStorePersonTxHandler.handleImageStoreImageChange(entry.getKey(), keySet, true);
        }

        //通知设备进行同步
        cpImageStoreSyncManager.sendChangeToDevice(changeGroupIdSet, false);
    }
}
