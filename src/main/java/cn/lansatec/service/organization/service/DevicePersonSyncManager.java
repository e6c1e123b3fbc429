/*
 * Runs scheduled maintenance for face-library person and device synchronisation. It re-queues sync
 * log rows against a report-time cutoff, purges old sync and group-person records, tells each root
 * device to pull its bound image stores, and handles device and image-store bindings that await
 * notification. Each task is a separate public method, and the tasks share no mutable state beyond
 * the injected mappers and services. Pull notices go through
 * CpImageStoreSyncManager.sendChangeToDevice, while single-store unbinds go through the aggregate
 * service's reSync. In the resync and unbind loops, a failure on one item is logged and skipped,
 * so one bad row does not stop the batch.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreReSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreReSyncResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.device.mgn.atomic.param.AtomicDeviceCommonParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.result.CoreDeviceDetailResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.DeviceAbilityEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.entity.DeviceImageStore;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.mapper.DeviceImageStoreMapper;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 人脸库-人员和设备同步管理类
 */
@Service
public class DevicePersonSyncManager extends AbstractImagStoreService {

    @Resource
    private CpImageStoreSyncManager cpImageStoreSyncManager;

    @Resource
    private AtomicDeviceService atomicDeviceService;

    @Resource
    private AggDeviceImageStoreService aggDeviceImageStoreService;

    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    @Resource
    private DeviceImageStoreMapper deviceImageStoreMapper;

    /**
     * Minutes subtracted from now to form the report-time cutoff for the resync query; the default
     * 60 gives 60 * 60 * 1000 = 3,600,000 ms.
     */
    @Value("${device.person.sync.time.diff.minutes:60}")
    private int beforeNowMinutes;

    /**
     * Retention in days for device-person sync log rows; the default 7 becomes 7 * 24 * 60 * 60 *
     * 1000L = 604,800,000 ms, computed in long arithmetic because of the L suffix.
     */
    @Value("${group-person.delete.keep.days:7}")
    private int keepDays;

    /**
     * Minutes subtracted from now to form the lastUpdateTime cutoff passed to findNotifyList; the
     * default 10 gives 600,000 ms.
     */
    @Value("${device.group.pull.time.diff.minutes:10}")
    private int finishPullTimeBeforeNowMinutes;

    /**
     * 重新同步-定时任务
     */
    public void executeResyncTask() {
        DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
        Long lastReportTime = System.currentTimeMillis() - beforeNowMinutes * 60 * 1000;
        dto.setLastReportTime(lastReportTime);
        // The mapper selects log rows against this cutoff; an empty result ends the task before
        // any device is notified.
        List<DevicePersonSyncLog> list = this.devicePersonSyncLogMapper.queryException(dto);
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // A set, so several log rows for the same image store add that store only once to the
        // single change notice sent after the loop.
        Set<String> changeGroupIdSet = Sets.newHashSet();
        list.forEach(syncLog -> {
            try {
                // The id is added before the reset, so the store is still included in the notice
                // even if resetSyncLog throws for this row.
                changeGroupIdSet.add(syncLog.getImageStoreId());
                // A fresh entity carries only the device, store and person ids plus the current
                // time, so the reset uses those keys without copying the other fields of the
                // queried row.
                DevicePersonSyncLog devicePersonSyncLog = new DevicePersonSyncLog();
                devicePersonSyncLog.setDeviceId(syncLog.getDeviceId());
                devicePersonSyncLog.setImageStoreId(syncLog.getImageStoreId());
                devicePersonSyncLog.setPersonId(syncLog.getPersonId());
                devicePersonSyncLog.setLastUpdateTime(System.currentTimeMillis());
                this.devicePersonSyncLogMapper.resetSyncLog(devicePersonSyncLog);
            } catch (Exception e) {
                logger.error("设备-人员同步定时器任务执行报错:{}", e.getMessage());
            }
        });
        // One call covers every collected store id, and it runs only after a reset has been
        // attempted for every row.
        cpImageStoreSyncManager.sendChangeToDevice(changeGroupIdSet, false);
    }

    /**
     * 删除设备-人员表数据
     */
    public void excuteDeleteDevicePerson() {
        Long lastUpdateTime = System.currentTimeMillis() - keepDays * 24 * 60 * 60 * 1000L;
        int res = this.devicePersonSyncLogMapper.deleteByTime(lastUpdateTime);
        logger.info("定时删除lastUpdateTime < {}的同步记录{}条", lastUpdateTime, res);
        // Group-person records use a fixed 30-day cutoff (2,592,000,000 ms) instead of keepDays.
        lastUpdateTime = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L;
        res = this.groupPersonRefMapper.deleteByTime(lastUpdateTime);
        logger.info("定时删除status为删除,lastUpdateTime < {}图库人员记录{}条", lastUpdateTime, res);
    }

    /**
     * 通知设备拉取
     */
    public void excuteNotifyDevice() throws ServiceException {
        // 获取所有的设备
        CoreDeviceQueryParam deviceQueryParam = new CoreDeviceQueryParam();
        deviceQueryParam.setIdentifyType("0");
        LansatecResult<List<AtomicDeviceGetResult>> result = this.atomicDeviceService.list(deviceQueryParam,getLansatecContext());
        // A failed device list aborts the whole task with the remote code and message, before any
        // device is notified.
        if (!result.isSuccess()) {
            logger.debug("通知设备拉取,获取前端设备失败");
            throw new ServiceException(result.getCode(), result.getMessage());
        }
        List<AtomicDeviceGetResult> deviceList = result.getData();
        if (CollectionUtils.isEmpty(deviceList)) {
            logger.debug("通知设备拉取,获取前端设备为空");
            return;
        }
        // 过滤掉子设备
        deviceList = deviceList.stream().filter(device -> StringUtils.isEmpty(device.getParentCode())).collect(Collectors.toList());

        // 获取所有根设备关联的图库
        Map<String, Set<String>> deviceGroupsMap = new HashMap<>();
        for (AtomicDeviceGetResult device : deviceList) {
            DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
            storeQueryParam.setDeviceId(device.getId());
            // One store query runs per root device; a failed or empty lookup skips only that
            // device, and that device gets no pull notice.
            LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = this.aggDeviceImageStoreService.query(storeQueryParam, getLansatecContext());
            if (!imageStoreResult.isSuccess()) {
                logger.debug("通知设备拉取,根据设备[{}]获取关联图库失败", device.getId());
                continue;
            }
            List<DeviceImageStoreQueryResult> imageStoreList = imageStoreResult.getData();
            if (CollectionUtils.isEmpty(imageStoreList)) {
                logger.debug("通知设备拉取,根据设备[{}]获取关联图库为空", device.getId());
                continue;
            }
            Set<String> imageStoreIds = imageStoreList.stream().map(DeviceImageStoreQueryResult::getImageStoreId).collect(Collectors.toSet());
            deviceGroupsMap.put(device.getId(), imageStoreIds);
        }
        //通知设备拉取所有的人员
        for (Map.Entry<String, Set<String>> entry : deviceGroupsMap.entrySet()) {
            logger.debug("通知设备拉取,设备[{}]拉取图库[{}]", entry.getKey(), entry.getValue());
            // Each device receives one notice listing all its stores; because the map is a
            // HashMap, the order across devices is unspecified.
            cpImageStoreSyncManager.sendChangeToDevice(entry.getKey(), entry.getValue(), false);
        }
    }

    /**
     * 判断仍绑定其他图库的设备是否支持多个图库，如果不支持，则通知设备拉取其绑定的图库数据，下发50009
     * <p>
     * 否则通知设备增量解绑图库，下发50010
     */
    public void executeUnbindDeviceImageStore() throws ServiceException {
        DeviceImageStore entity = new DeviceImageStore();
        entity.setLastUpdateTime(System.currentTimeMillis() - finishPullTimeBeforeNowMinutes * 60 * 1000);
        List<DeviceImageStore> waitNotifyList = this.deviceImageStoreMapper.findNotifyList(entity);
        if (CollectionUtils.isEmpty(waitNotifyList)) {
            return;
        }
        // Caches device details by id for this run, so several rows for one device cost a single
        // detail call.
        Map<String, CoreDeviceDetailResult> deviceMap = new HashMap<>();
        // These two param objects are reused and overwritten for each row, which depends on the
        // stream running sequentially.
        AtomicDeviceCommonParam queryDevice = new AtomicDeviceCommonParam();
        DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
        waitNotifyList.stream().forEach(notify -> {
            try {
                if (!deviceMap.containsKey(notify.getDeviceId())) {
                    queryDevice.setId(notify.getDeviceId());
                    LansatecResult<CoreDeviceDetailResult> deviceResult = atomicDeviceService.detail(queryDevice, getLansatecContext());
                    if (!deviceResult.isSuccess() || null == deviceResult.getData()) {
                        logger.warn("查询设备[{}]失败",notify.getDeviceId());
                        // Returning from the lambda skips only this row; nothing is cached, so a
                        // later row for the same device tries the lookup again.
                        return;
                    }
                    deviceMap.put(notify.getDeviceId(),deviceResult.getData());
                }
                storeQueryParam.setDeviceId(notify.getDeviceId());
                LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = this.aggDeviceImageStoreService.query(storeQueryParam, getLansatecContext());
                // A failed store query or an empty binding list falls through to the reSync path
                // below.
                if (imageStoreResult.isSuccess() && !CollectionUtils.isEmpty(imageStoreResult.getData())) {
                    logger.debug("设备[{}]仍绑定其他图库",notify.getDeviceId());
                    CoreDeviceDetailResult device = deviceMap.get(notify.getDeviceId());
                    // A null ability counts as not supporting multiple groups; for example, a
                    // device bound to stores A and B with a row for A gets a full-pull notice for
                    // {A, B}.
                    if (null == device.getSupportMultiPersonGroup()
                            || Objects.equals(device.getSupportMultiPersonGroup().intValue(), DeviceAbilityEnum.NOT_SUPPORT_MULTI_PERSON_GROUP.getCode())) {
                        // 设备不支持多图库
                        logger.debug("设备[{}]code[{}]不支持多图库,下发50009",notify.getDeviceId(),device.getDeviceCode());
                        Set<String> changeGroupIdSet = Sets.newHashSet();
                        changeGroupIdSet.add(notify.getImageStoreId());
                        imageStoreResult.getData().stream().forEach(imageStore -> {
                            // The row's own store is already in the set, so matching entries are
                            // passed over.
                            if (imageStore.getImageStoreId().equals(notify.getImageStoreId())) {
                                return;
                            }
                            changeGroupIdSet.add(imageStore.getImageStoreId());
                        });
                        cpImageStoreSyncManager.sendChangeToDevice(notify.getDeviceId(), changeGroupIdSet, false);
                        // This branch sends the full-pull notice and leaves the row's status and
                        // timestamp unchanged.
                        return;
                    }
                }
                // 未绑定其他图库、查询失败或设备支持多图库，下发50010
                logger.debug("设备[{}]图库[{}]下发50010",notify.getDeviceId(),notify.getImageStoreId());
                DeviceImageStoreReSyncParam deviceImageStoreReSyncParam = new DeviceImageStoreReSyncParam();
                deviceImageStoreReSyncParam.setDeviceId(notify.getDeviceId());
                deviceImageStoreReSyncParam.setImageStoreId(notify.getImageStoreId());
                LansatecResult<List<DeviceImageStoreReSyncResult>> result = this.aggDeviceImageStoreService.reSync(deviceImageStoreReSyncParam, getLansatecContext());
                // Only a successful reSync marks the row NOTIFY with a fresh timestamp; on failure
                // the row is left as it was.
                if (result.isSuccess()) {
                    notify.setStatus(StatusEnum.NOTIFY.getValue());
                    notify.setLastUpdateTime(System.currentTimeMillis());
                    this.deviceImageStoreMapper.update(notify);
                }
            } catch (Exception e) {
                // Only the exception message is logged, and the loop goes on with the next row.
                logger.error("设备[{}]图库[{}]解绑异常:{}", notify.getDeviceId(), notify.getImageStoreId(), e.getMessage());
            }
        });
    }
}
