/*
 * Applies device-to-image-store binding change events to the device's change record and its
 * per-person sync logs, then pushes the change toward the device. Events missing a device or group
 * id, devices that cannot be loaded, and devices whose identify type is not 0 are dropped. For
 * each remaining event, the change record is saved, and then the unbind step (type 2) and the bind
 * step (type 1) run in order. Each step returns at once for any other type, so at most one of them
 * acts. Exceptions are logged rather than rethrown, because the work runs on an async executor.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreReSyncParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreReSyncResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.device.mgn.atomic.param.AtomicDeviceCommonParam;
import cn.lansatec.client.device.mgn.atomic.result.CoreDeviceDetailResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.DeviceAbilityEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cwos.client.event.event.DeviceGroupRefChangeEvent;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.entity.DeviceImageStore;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.mapper.DeviceImageStoreMapper;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DeviceGroupRefChangeEventHandler extends AbstractImagStoreService {

    @Resource
    private AggDeviceImageStoreService aggDeviceImageStoreService;

    @Resource
    private AtomicDeviceService atomicDeviceService;

    @Resource
    private CpImageStoreSyncManager cpImageStoreSyncManager;

    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;

    @Resource
    private DeviceImageStoreMapper deviceImageStoreMapper;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    @Resource
    private UUIDSerial uuidSerial;

    /**
     * Batch size for person id lists passed to the mapper, 100 unless configured.
     */
    @Value("${person.partition.size:100}")
    private Integer personPartitionSize;

    /**
     * Runs on the named executor through Spring's async proxy, so the caller gets no result or
     * exception back.
     */
    @Async("deviceGroupChangeTaskExecutor")
    public void handler(DeviceGroupRefChangeEvent event) {

        // Blank ids are rejected before any remote call or database write.
        if (null == event) {
            return;
        }
        if (StringUtils.isBlank(event.getDeviceId()) || StringUtils.isBlank(event.getGroupId())){
            logger.warn("设备[{}]或者图库[{}]为空",event.getDeviceId(), event.getGroupId());
            return;
        }
        logger.debug("Kafka消费设备图库变更数据:[{}]", JSON.toJSONString(event));
        try {
            //查询设备信息
            AtomicDeviceCommonParam queryDevice = new AtomicDeviceCommonParam();
            queryDevice.setId(event.getDeviceId());
            LansatecResult<CoreDeviceDetailResult> deviceResult = atomicDeviceService.detail(queryDevice, getLansatecContext());
            // A failed lookup or a missing device ends handling without recording the change.
            if (!deviceResult.isSuccess() || null == deviceResult.getData()) {
                logger.warn("查询设备[{}]失败", event.getDeviceId());
                return;
            }
            CoreDeviceDetailResult device = deviceResult.getData();
            // 仅处理前端识别(识别类型为0)的设备
            if (device.getIdentifyType().shortValue() != 0){
                logger.warn("设备[{}]非前端识别", device.getId());
                return;
            }

            //设备图库变更添加
            saveDeviceImageStoreChange(event);

            //解绑设备图库
            unbindDeviceImageStore(event,device);
            //设备图库绑定
            bindDeviceImageStore(event);
        }catch (Exception e){
            // Only the exception class and message are logged, not the stack trace.
            logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
        }
    }

    //设备图库变更添加
    private int saveDeviceImageStoreChange(DeviceGroupRefChangeEvent event){
        // One timestamp is shared by last update and, for new rows, create time.
        Long time = System.currentTimeMillis();
        DeviceImageStore query = new DeviceImageStore();
        query.setDeviceId(event.getDeviceId());
        query.setImageStoreId(event.getGroupId());
        // The event type is unboxed here, so a null type throws and ends handling in the outer
        // catch.
        query.setType(event.getType().intValue());
        query.setLastUpdateTime(time);

        List<DeviceImageStore> result = deviceImageStoreMapper.select(query);
        if (CollectionUtils.isEmpty(result)){
            //新增
            logger.debug("根据设备[{}]图库[{}]未查询到变更记录,新增",event.getDeviceId(), event.getGroupId());
            // A new record gets a generated id and the shared timestamp as its create time; status
            // is not set on this path.
            query.setId(uuidSerial.uuid());
            query.setCreateTime(time);
            return deviceImageStoreMapper.insertSelective(query);
        }else{
            //更新
            logger.debug("根据设备[{}]图库[{}]查询到变更记录[{}],修改",
                    event.getDeviceId(),event.getGroupId(),result.get(0).getId());
            // An existing record is reset to not-notified with no finish pull time, so the device
            // must be notified again.
            query.setFinishPullTime(null);
            query.setStatus(StatusEnum.UNNOTIFY.getValue());

            return deviceImageStoreMapper.update(query);
        }
    }

    /**
     * 解绑设备图库
     */
    private void unbindDeviceImageStore(DeviceGroupRefChangeEvent event, CoreDeviceDetailResult device){

        // Type 2 is an unbind; every other type leaves this step at once.
        if (event.getType().shortValue() != 2){
            //非解绑
            return;
        }
        logger.debug("开始处理设备[{}]图库[{}]解绑", event.getDeviceId(), event.getGroupId());
        //查询设备图库，判断当前绑定的图库数量
        try {
            DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
            storeQueryParam.setDeviceId(event.getDeviceId());
            LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult =
                    aggDeviceImageStoreService.query(storeQueryParam, getLansatecContext());
            // After an unbind, the aggregate query returns the stores still bound to the device.
            // If the query fails or returns none, handling falls through to `notify50010`.
            if (imageStoreResult.isSuccess() && !CollectionUtils.isEmpty(imageStoreResult.getData())){
                logger.debug("设备[{}]仍绑定其他图库", event.getDeviceId());
                /**
                 * 解绑后仍绑定其他图库时，
                 * 对于不支持多图库的设备，直接下发50009
                 */
                //数据库存在设备图库关联关系
                //校验不支持多图库情况
                String deviceCode = device.getDeviceCode();
                // A missing multi-group flag is treated the same as not supporting multiple
                // groups.
                if (null == device.getSupportMultiPersonGroup()
                        || Objects.equals(device.getSupportMultiPersonGroup().intValue(), DeviceAbilityEnum.NOT_SUPPORT_MULTI_PERSON_GROUP.getCode())){
                    logger.debug("设备[{}]code[{}]不支持多图库,下发50009", event.getDeviceId(), deviceCode);

                    // Ids of the stores the device still holds; persons found in them keep their
                    // sync state in `updateSyncLog`.
                    List<String> imageStoreIds = imageStoreResult.getData().stream().map(DeviceImageStoreQueryResult::getImageStoreId).collect(Collectors.toList());
                    updateSyncLog(event, imageStoreIds);

                    //发送50009
                    Set<String> changeGroupIdSet = Sets.newHashSet();
                    // The change set holds the unbound group plus every remaining group, so the
                    // device is sent all of them together.
                    changeGroupIdSet.add(event.getGroupId());
                    imageStoreResult.getData().stream().forEach(imageStore ->changeGroupIdSet.add(imageStore.getImageStoreId()));
                    cpImageStoreSyncManager.sendChangeToDevice(event.getDeviceId(), changeGroupIdSet, false);
                    return;
                }
            }
            // Reached when the device has no other stores, when the query failed, or when the
            // device supports multiple groups.
            notify50010(event);
        }catch (Exception e){
            logger.error("设备[{}]图库[{}]解绑执行异常:{}", event.getDeviceId(), event.getGroupId(), e.getMessage());
        }
    }

    /**
     * Reconciles sync logs for the unbound store. Persons also present in the remaining stores get
     * a refreshed last update time; every person's sync log in the unbound store is marked invalid
     * and not pulled. Group-person last update times are refreshed for each batch.
     */
    private void updateSyncLog(DeviceGroupRefChangeEvent event, List<String> imageStoreIds){
        //查询解绑图库下所有变更人员
        DevicePersonSyncLogDTO query = new DevicePersonSyncLogDTO();
        query.setDeviceId(event.getDeviceId());
        query.setImageStoreId(event.getGroupId());
        List<DevicePersonSyncLog> dbSyncLogList = devicePersonSyncLogMapper.query(query);

        Set<String> personIdSet = dbSyncLogList.stream().map(DevicePersonSyncLog::getPersonId).collect(Collectors.toSet());

        // The batches are taken from a copied list, so removing ids from `personIdSet` inside the
        // loop does not change them. With 250 persons and size 100, the batches hold 100, 100 and
        // 50 ids.
        List<List<String>> personIdPartition = Lists.partition(Lists.newArrayList(personIdSet), personPartitionSize);

        //对于变更的人员，校验在其他图库中是否存在，存在则更新时间，不存在则更新为无效
        for (List<String> personIds : personIdPartition){
            //在解绑图库中作废/更新时间
            query.setImageStoreIds(imageStoreIds);
            query.setPersonIds(personIds);
            // Returns the ids from this batch that still appear in the remaining stores.
            List<String> personIdList = devicePersonSyncLogMapper.findPersonIds(query);
            Long currentTime = System.currentTimeMillis();
            if (!CollectionUtils.isEmpty(personIdList)){
                logger.info("移除在其他图库中的人员:[{}]", personIdList);
                // What remains in the set after the loop is the persons found in no other store;
                // they are handled after the loop.
                personIdSet.removeAll(personIdList);

                query.setPersonIds(personIdList);
                query.setLastUpdateTime(currentTime);
                devicePersonSyncLogMapper.updateLastTimeOfGroupPerson(query);

                query.setLastUpdateTime(null);
                query.setIsDel(StatusEnum.INVALID.getValue().intValue());
                query.setStatus(SyncStatusEnum.NOT_PULL.getValue());
                int res = devicePersonSyncLogMapper.updateIsDel(query);
                logger.info("设备[{}]图库[{}]更新[{}]条人员存在其他图库中", event.getDeviceId(),event.getGroupId(), res);
            }

            //更新人员最后时间
            groupPersonRefMapper.updateLastUpdateTimeByPersonIds(event.getGroupId(), personIds, currentTime);
        }

        //剩余不在其他图库中的人员，同步记录作废
        if (!CollectionUtils.isEmpty(personIdSet)){
            // A fresh DTO is used so that the store list and fields set in the loop do not carry
            // over into these updates.
            personIdPartition = Lists.partition(Lists.newArrayList(personIdSet), personPartitionSize);
            query = new DevicePersonSyncLogDTO();
            query.setDeviceId(event.getDeviceId());
            query.setImageStoreId(event.getGroupId());
            for (List<String> personIds : personIdPartition){
                query.setPersonIds(personIds);
                //作废
                query.setLastUpdateTime(System.currentTimeMillis());
                query.setIsDel(StatusEnum.INVALID.getValue().intValue());
                query.setStatus(SyncStatusEnum.NOT_PULL.getValue());
                int res = devicePersonSyncLogMapper.updateIsDel(query);
                logger.info("设备[{}]图库[{}]更新[{}]条人员不存在其他图库中", event.getDeviceId(),event.getGroupId(), res);
            }
        }
    }

    /**
     * 解绑设备图库,下发50010
     */
    private void notify50010(DeviceGroupRefChangeEvent event) {
        // Marks every sync log for this device and store invalid and not pulled, with no person
        // filter, and then asks the aggregate service to resync.
        try {
            DevicePersonSyncLogDTO query = new DevicePersonSyncLogDTO();
            query.setDeviceId(event.getDeviceId());
            query.setImageStoreId(event.getGroupId());
            query.setLastUpdateTime(System.currentTimeMillis());
            query.setIsDel(StatusEnum.INVALID.getValue().intValue());
            query.setStatus(SyncStatusEnum.NOT_PULL.getValue());
            int res = devicePersonSyncLogMapper.updateIsDel(query);
            logger.debug("设备[{}]图库[{}]解绑,逻辑删除[{}]条同步记录", event.getDeviceId(),event.getGroupId(), res);

            logger.debug("设备[{}]图库[{}]下发50010", event.getDeviceId(), event.getGroupId());
            DeviceImageStoreReSyncParam deviceImageStoreReSyncParam = new DeviceImageStoreReSyncParam();
            deviceImageStoreReSyncParam.setDeviceId(event.getDeviceId());
            deviceImageStoreReSyncParam.setImageStoreId(event.getGroupId());
            LansatecResult<List<DeviceImageStoreReSyncResult>> result = aggDeviceImageStoreService.reSync(deviceImageStoreReSyncParam, getLansatecContext());
            // Only a successful resync marks the change record notified; on failure it keeps the
            // status set earlier.
            if (result.isSuccess()){

                DeviceImageStore notify = new DeviceImageStore();
                notify.setDeviceId(event.getDeviceId());
                notify.setImageStoreId(event.getGroupId());

                List<DeviceImageStore> deviceImageStoreList = deviceImageStoreMapper.select(notify);
                if (!CollectionUtils.isEmpty(deviceImageStoreList)){
                    // Only the first matching change record is updated.
                    notify = deviceImageStoreList.get(0);
                    notify.setStatus(StatusEnum.NOTIFY.getValue());
                    notify.setLastUpdateTime(System.currentTimeMillis());
                    deviceImageStoreMapper.update(notify);
                }
            }
        }catch (Exception e){
            logger.error("设备[{}]图库[{}]解绑执行异常:{}", event.getDeviceId(), event.getGroupId(), e.getMessage());
        }
    }

    //设备图库绑定
    private void bindDeviceImageStore(DeviceGroupRefChangeEvent event) {

        // Type 1 is a bind; every other type leaves this step at once.
        if (event.getType().shortValue() != 1){
            //非绑定
            return;
        }
        logger.debug("开始处理设备[{}]图库[{}]绑定", event.getDeviceId(), event.getGroupId());

        //恢复该设备图库下的人员同步记录
        DevicePersonSyncLogDTO query = new DevicePersonSyncLogDTO();
        query.setDeviceId(event.getDeviceId());
        query.setImageStoreId(event.getGroupId());
        query.setLastUpdateTime(System.currentTimeMillis());
        // Sets the device's sync logs for this store back to valid and not pulled, which reverses
        // the invalidation done on an earlier unbind.
        query.setIsDel(StatusEnum.VALID.getValue().intValue());
        query.setStatus(SyncStatusEnum.NOT_PULL.getValue());
        int res = devicePersonSyncLogMapper.updateIsDel(query);
        logger.debug("设备[{}]图库[{}]绑定,更新[{}]条同步记录", event.getDeviceId(),event.getGroupId(), res);

        Set<String> changeGroupIdSet = Sets.newHashSet();
        // Only the newly bound group is sent, unlike the unbind path, which sends every remaining
        // group.
        changeGroupIdSet.add(event.getGroupId());

        cpImageStoreSyncManager.sendChangeToDevice(event.getDeviceId(), changeGroupIdSet,false);
    }

}
