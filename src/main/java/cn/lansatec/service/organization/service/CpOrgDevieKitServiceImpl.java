/*
 * Answers a device's pull requests for image-store (group) data: the list of bound groups, and
 * pages of feature, picture and person changes. Each handler looks up the device by its code and
 * checks that the device is bound to the requested store. It then pages through store data with
 * cpDeviceImagePersonService, maps each row into the protocol result, records sync logs and marks
 * whether the pull has ended. The person path also writes one sync-log row per device, store and
 * person, guarded by a Redis lock. For devices not treated as multi-group, it merges each person's
 * validity across the device's other bound stores before the page is returned.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogAddParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.aggregate.device.service.AggImageStoreSyncLogService;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.DeviceAbilityEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.client.organization.service.CpOrgDevieKitService;
import cn.lansatec.client.organization.service.store.enums.EndFlagEnum;
import cn.lansatec.client.organization.service.store.param.DeviceImagePersonRefQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdateFeatureQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdatePersonQuery;
import cn.lansatec.client.organization.service.store.result.DeviceImagePersonRefResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdateFeautreResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdatePersonResult;
import cn.lansatec.client.organization.service.store.service.CpDeviceImagePersonService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.DeviceImageStore;
import cn.lansatec.data.organization.entity.DevicePerson;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.mapper.DeviceImageStoreMapper;
import cn.lansatec.data.organization.mapper.DevicePersonMapper;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdateFeatureParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdateGroupParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdatePersonParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.param.UpdatePictureParam;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdateFeatureResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdateGroupResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdatePersonResult;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdatePictureResult;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springside.modules.utils.Collections3;

@Service
public class CpOrgDevieKitServiceImpl extends AbstractImagStoreService implements CpOrgDevieKitService {

    private static final Logger log = LoggerFactory.getLogger(CpOrgDevieKitServiceImpl.class);

    // 同步锁
    private static final String SYNC_LOG_KEY = "lock_sync_log_";
    /**
     * Upper bound for the page size a device may request. A request above it, or with no size,
     * leaves rowsOfPage unset, so the query object's own default applies. The default bound is 50.
     */
    @Value("${lansatec.person.max-page-size:50}")
    private Integer cwMaxPageSize;
    @Value("${cwos.image.store.sync.log:false}")
    private boolean isSyncLog;
    /**
     * Time to live, in seconds, put on the Redis lock key in lockSyncLog. A key that is never
     * unlocked clears itself after this long. The default is 10.
     */
    @Value("${lansatec.person.sync-log-expire-time:10}")
    private long syncLogExpireTime;

    @Autowired
    CpDeviceImagePersonService cpDeviceImagePersonService;
    @Autowired
    private AggDeviceImageStoreService aggDeviceImageStoreService;
    @Autowired
    private AtomicDeviceService atomicDeviceService;
    @Autowired
    AggImageStoreSyncLogService aggImageStoreSyncLogService;
    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;
    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;
    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;
    @Resource
    private DevicePersonMapper devicePersonMapper;
    @Resource
    private DeviceImageStoreMapper deviceImageStoreMapper;
    @Resource
    private UUIDSerial uuidSerial;

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * Comma-separated substrings. A device whose type name contains any of them gets its
     * multi-group flag forced to 0 in onUpdatePersonRequest.
     */
    @Value("${support.muti.group.device.type:CW-IS1330}")
    private String mutiGroupDeviceType;

    /**
     * 设备维护的图库列表
     *
     * @param updateGroupParam
     * @param lansatecCallContext
     * @return
     * @throws ServiceException
     */
    @Override
    public LansatecResult<UpdateGroupResult> onUpdateGroupRequest(UpdateGroupParam updateGroupParam, LansatecCallContext lansatecCallContext) throws ServiceException {
        // Throws ServiceException when the code matches no device. From here on the device's id,
        // not its code, is the key for every lookup.
        AtomicDeviceGetResult device = checkAndGetDeviceByCode(updateGroupParam.getDeviceId(), lansatecCallContext);
        //判断device是否已经绑定过设备和关系
        List<UpdateGroupResult.Group> groups = getImageStoreRelationGroup(device.getId(), lansatecCallContext);
        UpdateGroupResult updateGroupResult = new UpdateGroupResult();
        // Request properties whose names match the result's are copied first. The group list set
        // next then replaces any groups value that came over.
        BeanCopyUtils.copyProperties(updateGroupParam, updateGroupResult);
        updateGroupResult.setGroups(groups);
        return LansatecResult.success(updateGroupResult);
    }

    /**
     * 特征库更新
     *
     * @param updateFeatureParam
     * @param lansatecCallContext
     * @return
     * @throws ServiceException
     */
    @Override
    public LansatecResult<UpdateFeatureResult> onUpdateFeatureRequest(UpdateFeatureParam updateFeatureParam, LansatecCallContext lansatecCallContext) throws ServiceException {

        UpdateFeatureResult updateFeatureResult = new UpdateFeatureResult();
        // The result is filled from the request before any check, so every early return below
        // still echoes the request fields, with no feature data and no end flag.
        BeanCopyUtils.copyProperties(updateFeatureParam, updateFeatureResult);
        AtomicDeviceGetResult device = checkAndGetDeviceByCode(updateFeatureParam.getDeviceId(), lansatecCallContext);
        //判断device是否已经绑定过设备和关系
        boolean checkBoolean = checkDeviceImageStoreIdRefExist(updateFeatureParam.getGroupId(), device.getId(), lansatecCallContext);
        // An unbound device, or a failed binding query, gets a success result rather than an
        // error.
        if (!checkBoolean) {
            return LansatecResult.success(updateFeatureResult);
        }
        DeviceImageUpdateFeatureQuery updatePersonQuery = new DeviceImageUpdateFeatureQuery();
        updatePersonQuery.setImageStoreId(updateFeatureParam.getGroupId());
        updatePersonQuery.setLastUpdateTime(updateFeatureParam.getLastUpdateTime());
        // The sequence id is copied only when present, so otherwise the query keeps its own
        // default.
        if (updateFeatureParam.getSequenceId() != null) {
            updatePersonQuery.setSequenceId(updateFeatureParam.getSequenceId());
        }
        // Example with the default bound 50: a page size of 30 sets 30 rows per page. A size of
        // 80, or null, sets nothing.
        if (updateFeatureParam.getPageSize() != null && updateFeatureParam.getPageSize() <= cwMaxPageSize) {
            updatePersonQuery.setRowsOfPage(updateFeatureParam.getPageSize());
        }
        LansatecResult<LansatecPageAble<DeviceImageUpdateFeautreResult>> updatePersonInfo = cpDeviceImagePersonService.getDeviceImageUpdateFeatureInfo(updatePersonQuery, lansatecCallContext);

        // A failure from the feature service is logged at warn level and still answered as
        // success, with only the echoed request fields.
        if (!updatePersonInfo.isSuccess()) {
            logger.warn("get feature info error,device:{}, imageStore:{}", updateFeatureParam.getDeviceId(), updateFeatureParam.getGroupId());
            return LansatecResult.success(updateFeatureResult);
        }
        LansatecPageAble<DeviceImageUpdateFeautreResult> personInfoData = updatePersonInfo.getData();
        updateFeatureResult.setCurrentPage(personInfoData.getCurrentPage());
        updateFeatureResult.setGroupId(updateFeatureParam.getGroupId());
        updateFeatureResult.setPagePize(personInfoData.getPageSize());
        // The page object's total page count is a long and is narrowed to int here.
        updateFeatureResult.setTotalPages((int) personInfoData.getTotalPages());
        List<UpdateFeatureResult.FeatureData> featureDatas = new ArrayList<>();
        Collection<DeviceImageUpdateFeautreResult> personInfoDataDatas = personInfoData.getDatas();
        // Each feature row maps one to one into a FeatureData with the same face id, feature,
        // sequence id, timestamp and type.
        for (DeviceImageUpdateFeautreResult deviceUpdatePersonResult : personInfoDataDatas) {
            UpdateFeatureResult.FeatureData featureData = new UpdateFeatureResult.FeatureData();
            featureData.setFaceId(deviceUpdatePersonResult.getFaceId());
            featureData.setFeature(deviceUpdatePersonResult.getFeature());
            featureData.setSequenceId(deviceUpdatePersonResult.getSequenceId());
            featureData.setTimestamp(deviceUpdatePersonResult.getTimestamp());
            featureData.setType(deviceUpdatePersonResult.getType());
            featureDatas.add(featureData);
        }
        // The log is written before the end flag is chosen. An empty page writes no log, because
        // addSyncLogForFeatureUpdate returns early on an empty list.
        addSyncLogForFeatureUpdate(device.getId(), updateFeatureParam.getGroupId(), featureDatas);
        updateFeatureResult.setFeatureData(featureDatas);
        // Example: with totalPages 3, currentPage 3 gives END and currentPage 2 gives NO_END. An
        // empty store reports 0 pages and gives END.
        if (personInfoData.getCurrentPage() == personInfoData.getTotalPages() || personInfoData.getTotalPages() == 0) {
            logger.info("device [{}] group [{}] update feature end", updateFeatureParam.getDeviceId(), updateFeatureParam.getGroupId());
            updateFeatureResult.setEndFlag(EndFlagEnum.END.getCode());
        } else {
            updateFeatureResult.setEndFlag(EndFlagEnum.NO_END.getCode());
        }

        return LansatecResult.success(updateFeatureResult);
    }


    /**
     * 获取目标库更新图片
     *
     * @param updatePictureParam
     * @param lansatecCallContext
     * @return
     * @throws ServiceException
     */
    @Override
    public LansatecResult<UpdatePictureResult> onUpdatePictureRequest(UpdatePictureParam updatePictureParam, LansatecCallContext lansatecCallContext) throws ServiceException {
        UpdatePictureResult updatePictureResult = new UpdatePictureResult();
        // As in the feature path, the request is copied in first, so early returns still echo the
        // request.
        BeanCopyUtils.copyProperties(updatePictureParam, updatePictureResult);
        AtomicDeviceGetResult device = checkAndGetDeviceByCode(updatePictureParam.getDeviceId(), lansatecCallContext);
        //判断device是否已经绑定过设备和关系
        boolean checkBoolean = checkDeviceImageStoreIdRefExist(updatePictureParam.getGroupId(), device.getId(), lansatecCallContext);
        if (!checkBoolean) {
            return LansatecResult.success(updatePictureResult);
        }
        // Unlike the person path, this query carries no device id; it is scoped by store, update
        // time, sequence and page size only.
        DeviceImageUpdatePersonQuery updatePersonQuery = new DeviceImageUpdatePersonQuery();
        updatePersonQuery.setImageStoreId(updatePictureParam.getGroupId());
        updatePersonQuery.setLastUpdateTime(updatePictureParam.getLastUpdateTime());
        if (updatePictureParam.getSequenceId() != null) {
            updatePersonQuery.setSequenceId(updatePictureParam.getSequenceId());
        }
        if (updatePictureParam.getPageSize() != null && updatePictureParam.getPageSize() <= cwMaxPageSize) {
            updatePersonQuery.setRowsOfPage(updatePictureParam.getPageSize());
        }
        LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> updatePersonInfo = cpDeviceImagePersonService.getDeviceImageUpdatePersonInfo(updatePersonQuery, lansatecCallContext);
        // A service failure is logged and answered as success, with only the echoed request
        // fields.
        if (!updatePersonInfo.isSuccess()) {
            logger.warn("get picture info error,device:{}, imageStore:{}", updatePictureParam.getDeviceId(), updatePictureParam.getGroupId());
            return LansatecResult.success(updatePictureResult);
        }
        LansatecPageAble<DeviceImageUpdatePersonResult> personInfoData = updatePersonInfo.getData();
        // These paging values are written onto the request object. They reach the result only
        // through the copy at the end of this method.
        updatePictureParam.setCurrentPage(personInfoData.getCurrentPage());
        updatePictureParam.setGroupId(updatePictureParam.getGroupId());
        updatePictureParam.setPageSize(personInfoData.getPageSize());
        List<UpdatePictureResult.ImageData> personDatas = new ArrayList<>();
        Collection<DeviceImageUpdatePersonResult> personInfoDataDatas = personInfoData.getDatas();
        for (DeviceImageUpdatePersonResult deviceUpdatePersonResult : personInfoDataDatas) {
            UpdatePictureResult.ImageData imageData = new UpdatePictureResult.ImageData();
            // Face id and picture URL come from the first FaceData entry of each person; any
            // further entries are ignored.
            imageData.setFaceId(deviceUpdatePersonResult.getFaceData().get(0).getFaceId());
            imageData.setPictureUrl(deviceUpdatePersonResult.getFaceData().get(0).getPictureUrl());
            imageData.setSequenceId(deviceUpdatePersonResult.getSequenceId());
            imageData.setType(deviceUpdatePersonResult.getType());
            imageData.setTimestamp(deviceUpdatePersonResult.getTimestamp());
            personDatas.add(imageData);
        }
        updatePictureResult.setImageData(personDatas);
        // Logging takes face id and type per image. An empty page skips the call.
        addSyncLogForPicUpdate(device.getId(), updatePictureParam.getGroupId(), personDatas);
        // Same end rule as the feature path: the current page equals the total, or there are no
        // pages.
        if (personInfoData.getCurrentPage() == personInfoData.getTotalPages() || personInfoData.getTotalPages() == 0) {
            logger.info("device [{}] group [{}] update image end", updatePictureParam.getDeviceId(), updatePictureParam.getGroupId());
            updatePictureResult.setEndFlag(EndFlagEnum.END.getCode());
        } else {
            updatePictureResult.setEndFlag(EndFlagEnum.NO_END.getCode());
        }

        // This second copy runs last. Every property the request and result types share takes the
        // request's value here, including the paging values set on the request above.
        BeanCopyUtils.copyProperties(updatePictureParam, updatePictureResult);
        return LansatecResult.success(updatePictureResult);
    }

    /**
     * 获取目标库更新人员信息
     *
     * @param updatePersonParam
     * @param lansatecCallContext
     * @return
     * @throws ServiceException
     */
    @Override
    public LansatecResult<UpdatePersonResult> onUpdatePersonRequest(UpdatePersonParam updatePersonParam, LansatecCallContext lansatecCallContext) throws ServiceException {
        UpdatePersonResult updatePersonResult = new UpdatePersonResult();
        // Request fields are echoed first, so the early END return below carries them too.
        BeanCopyUtils.copyProperties(updatePersonParam, updatePersonResult);
        AtomicDeviceGetResult device = checkAndGetDeviceByCode(updatePersonParam.getDeviceId(), lansatecCallContext);
        //配置中的设备类型按不支持多图库处理
        List<String> supportList = Arrays.asList(mutiGroupDeviceType.split(","));
        if (supportList.stream().filter(x -> device.getDeviceTypeName().contains(x)).findFirst().isPresent()) {
            device.setSupportMultiPersonGroup(Short.valueOf((short) 0));
        }

        //判断图库-设备关系是否存在
        boolean deviceGroupRefExist = checkDeviceImageStoreIdRefExist(updatePersonParam.getGroupId(), device.getId(), lansatecCallContext);
        // With no binding found, the local device-store table is checked directly. If its first
        // row has type 2 and a finishPullTime already set, the request ends at once with END and
        // no person data. The code further down sets that time once an unbound pull completes, so
        // later requests stop there.
        if (!deviceGroupRefExist) {
            DeviceImageStore query = new DeviceImageStore();
            query.setDeviceId(device.getId());
            query.setImageStoreId(updatePersonParam.getGroupId());
            List<DeviceImageStore> deviceImageStoreList = deviceImageStoreMapper.select(query);
            if (!CollectionUtils.isEmpty(deviceImageStoreList)) {
                DeviceImageStore deviceImageStore = deviceImageStoreList.get(0);
                if (deviceImageStore.getType() == 2) {
                    if (null != deviceImageStore.getFinishPullTime()) {
                        updatePersonResult.setEndFlag(EndFlagEnum.END.getCode());
                        return LansatecResult.success(updatePersonResult);
                    }
                }
            }
        }

        // Unlike the feature and picture queries, this one carries the device id and the device's
        // validity-support flag into the person service.
        DeviceImageUpdatePersonQuery updatePersonQuery = new DeviceImageUpdatePersonQuery();
        updatePersonQuery.setDeviceId(device.getId());
        updatePersonQuery.setImageStoreId(updatePersonParam.getGroupId());
        updatePersonQuery.setLastUpdateTime(updatePersonParam.getLastUpdateTime());
        if (updatePersonParam.getSequenceId() != null) {
            updatePersonQuery.setSequenceId(updatePersonParam.getSequenceId());
        }
        if (updatePersonParam.getPageSize() != null && updatePersonParam.getPageSize() <= cwMaxPageSize) {
            updatePersonQuery.setRowsOfPage(updatePersonParam.getPageSize());
        }
        updatePersonQuery.setSupportPersonValiddate(updatePersonParam.getSupportPersonValiddate());

        // The person service call is timed, and the elapsed milliseconds are logged at info level.
        long t1 = System.currentTimeMillis();
        LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> updatePersonInfo = cpDeviceImagePersonService.getDeviceUpdatePersonInfo(updatePersonQuery, lansatecCallContext);
        long t2 = System.currentTimeMillis();


        logger.info("20113 getDeviceUpdatePersonInfo,spend time {} millis", t2 - t1);

        // A service failure is logged and answered as success, with only the echoed request fields
        // and no end flag.
        if (!updatePersonInfo.isSuccess()) {
            logger.warn("get person info error,device:{}, imageStore:{}", updatePersonParam.getDeviceId(), updatePersonParam.getGroupId());
            return LansatecResult.success(updatePersonResult);
        }
        LansatecPageAble<DeviceImageUpdatePersonResult> personInfoData = updatePersonInfo.getData();
        updatePersonResult.setCurrentPage(personInfoData.getCurrentPage());
        updatePersonResult.setGroupId(updatePersonParam.getGroupId());
        // The total page count is narrowed from long to int; the group id comes from the request,
        // not the page.
        updatePersonResult.setTotalPages((int) personInfoData.getTotalPages());
        updatePersonResult.setPagePize(personInfoData.getPageSize());
        List<UpdatePersonResult.PersonData> PersonData = new ArrayList<>();
        Collection<DeviceImageUpdatePersonResult> personInfoDataDatas = personInfoData.getDatas();
        // Each row becomes a PersonData. Group id is always the requested store, and user type
        // comes from the row's user_type.
        for (DeviceImageUpdatePersonResult deviceUpdatePersonResult : personInfoDataDatas) {

            UpdatePersonResult.PersonData personDataTemp = new UpdatePersonResult.PersonData();
            personDataTemp.setUserId(deviceUpdatePersonResult.getPersonId());
            personDataTemp.setCreateDate(deviceUpdatePersonResult.getCreateDate());
            personDataTemp.setSequenceId(deviceUpdatePersonResult.getSequenceId());
            personDataTemp.setTimestamp(deviceUpdatePersonResult.getTimestamp());
            personDataTemp.setGroupId(updatePersonParam.getGroupId());
            personDataTemp.setMobileNumber(deviceUpdatePersonResult.getMobileNumber());
            personDataTemp.setName(deviceUpdatePersonResult.getName());
            personDataTemp.setStatus(deviceUpdatePersonResult.getStatus());
            personDataTemp.setType(deviceUpdatePersonResult.getType());
            // With no binding, every person on the page is sent with status 0 and type DELETED,
            // whatever the store says. The rest of the method and updatePersonData work from that
            // rewritten type.
            if (!deviceGroupRefExist) {
                //设备解除绑定关系,返回del
                personDataTemp.setStatus(0);
                personDataTemp.setType((int) DelStatusEnum.DELETED.getCode().shortValue());
            }

            personDataTemp.setUserType(deviceUpdatePersonResult.getUser_type());
            // Face data and the show image are copied only when present; otherwise they stay null
            // on the output.
            if (deviceUpdatePersonResult.getFaceData() != null) {
                List<UpdatePersonResult.PersonData.FaceData> faceDataList = BeanCopyUtils.copy(deviceUpdatePersonResult.getFaceData(),
                        UpdatePersonResult.PersonData.FaceData.class);
                personDataTemp.setFaceData(faceDataList);
            }
            if (deviceUpdatePersonResult.getShowImage() != null) {
                UpdatePersonResult.ImageData imageData = BeanCopyUtils.copyProperties(deviceUpdatePersonResult.getShowImage(), UpdatePersonResult.ImageData.class);
                personDataTemp.setShowImage(imageData);
            }
            personDataTemp.setReserveInfo(deviceUpdatePersonResult.getReserveInfo());
            personDataTemp.setExpiryBeginDate(deviceUpdatePersonResult.getExpiryBeginDate());
            personDataTemp.setExpiryEndDate(deviceUpdatePersonResult.getExpiryEndDate());
            PersonData.add(personDataTemp);
        }
        // Order matters. saveSyncLog stores each person's type as mapped above. updatePersonData
        // may then rewrite type, status, expiry and reserveInfo on these same objects, so the
        // device can receive merged values that differ from the logged isDel.
        saveSyncLog(device.getId(), updatePersonParam.getGroupId(), PersonData);
        updatePersonData(device, updatePersonParam, PersonData);
        updatePersonResult.setPersonDatas(PersonData);
        // End is detected by a short page here, not by page counts. Example with pageSize 50: 50
        // rows gives NO_END and 12 rows gives END. An exact final page of 50 needs one more
        // request, which returns 0 rows and ends.
        if (personInfoData.getPageSize() > personInfoData.getDatas().size()) {
            logger.info("device [{}] group [{}] update person end", updatePersonParam.getDeviceId(), updatePersonParam.getGroupId());
            updatePersonResult.setEndFlag(EndFlagEnum.END.getCode());
            // For an unbound store, a completed pull is recorded with status NOTIFY and the
            // current time as finishPullTime. The type-2 check near the top of this method reads
            // that time on later requests.
            if (!deviceGroupRefExist) {
                DeviceImageStore deviceImageStore = new DeviceImageStore();
                deviceImageStore.setDeviceId(device.getId());
                deviceImageStore.setImageStoreId(updatePersonParam.getGroupId());
                //记录拉取完成时间
                deviceImageStore.setStatus(StatusEnum.NOTIFY.getValue());
                deviceImageStore.setFinishPullTime(System.currentTimeMillis());
                deviceImageStoreMapper.update(deviceImageStore);
            }
        } else {
            updatePersonResult.setEndFlag(EndFlagEnum.NO_END.getCode());
        }
        return LansatecResult.success(updatePersonResult);
    }

    private void addSyncLogForFeatureUpdate(String deviceId, String groupId, List<UpdateFeatureResult.FeatureData> featureDatas) {
        // Sends one aggregate log request with a type and face id per feature. An empty list sends
        // nothing. A failed add is only logged and does not change the device's response.
        if (CollectionUtils.isEmpty(featureDatas)) {
            return;
        }
        DeviceImageStoreSynLogAddParam addParam = new DeviceImageStoreSynLogAddParam();
        addParam.setDeviceId(deviceId);
        addParam.setGroupId(groupId);
        List<DeviceImageStoreSynLogAddParam.ImageData> imageData = new ArrayList<>();
        for (UpdateFeatureResult.FeatureData featureData : featureDatas) {
            DeviceImageStoreSynLogAddParam.ImageData image = new DeviceImageStoreSynLogAddParam.ImageData();
            image.setType(featureData.getType().shortValue());
            image.setFaceId(featureData.getFaceId());
            imageData.add(image);
        }
        addParam.setImageData(imageData);
        LansatecResult<Boolean> result = aggImageStoreSyncLogService.addLog(addParam);
        if (!result.isSuccess()) {
            logger.error("addSyncLogForPicUpdate error, deviceId:[{}],gourpId:[{}],result:[{}]", deviceId, groupId, JSON.toJSON(result));
        }
    }

    private void addSyncLogForPersonUpdate(String deviceId, String groupId, List<UpdatePersonResult.PersonData> personData) {
        if (CollectionUtils.isEmpty(personData)) {
            return;
        }
        DeviceImageStoreSynLogAddParam addParam = new DeviceImageStoreSynLogAddParam();
        addParam.setDeviceId(deviceId);
        addParam.setGroupId(groupId);
        List<DeviceImageStoreSynLogAddParam.ImageData> imageData = new ArrayList<>();
        for (UpdatePersonResult.PersonData personInfo : personData) {
            if (CollectionUtils.isEmpty(personInfo.getFaceData())) {
                continue;
            }
            DeviceImageStoreSynLogAddParam.ImageData image = new DeviceImageStoreSynLogAddParam.ImageData();
            image.setPersonId(personInfo.getUserId());
            image.setType(personInfo.getType().shortValue());
            for (UpdatePersonResult.PersonData.FaceData faceData : personInfo.getFaceData()) {
                image.setFaceId(faceData.getFaceId());
            }
            image.setNotifyTime(personInfo.getTimestamp());
            imageData.add(image);
        }
        addParam.setImageData(imageData);
        LansatecResult<Boolean> result = aggImageStoreSyncLogService.addLog(addParam);
        if (!result.isSuccess()) {
            logger.error("addSyncLogForPersonUpdate error, deviceId:[{}],gourpId:[{}],result:[{}]", deviceId, groupId, JSON.toJSON(result));
        }
    }

    private void unbindPersonData(AtomicDeviceGetResult device, List<UpdatePersonResult.PersonData> personData, boolean deviceGroupRefExist) {
        // 设备与图库关系存在时-不需要对人员进行解绑
        if (deviceGroupRefExist) {
            return;
        }
        personData.stream().forEach((personInfo) -> {
            personInfo.setStatus(0);
            personInfo.setType((int) DelStatusEnum.DELETED.getCode().shortValue());
        });
    }

    private void saveSyncLog(String deviceId, String groupId, List<UpdatePersonResult.PersonData> personData) {
        // For each person this either updates the existing sync log or inserts a new one. An empty
        // page is logged at warn level and skipped.
        if (CollectionUtils.isEmpty(personData)) {
            logger.warn("设备[{}]图库[{}]人员更新数据为空", deviceId, groupId);
            return;
        }
        DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
        // A single query object is reused for every person; only the person id is reassigned on
        // each pass of the loop.
        dto.setDeviceId(deviceId);
        dto.setImageStoreId(groupId);
        List<DevicePersonSyncLog> syncLogs;
        for (UpdatePersonResult.PersonData personInfo : personData) {
            String personId = personInfo.getUserId();
            dto.setPersonId(personId);
            // The log is looked up by device, store and person. When several rows match, only the
            // first is updated.
            syncLogs = devicePersonSyncLogMapper.query(dto);
            logger.debug("根据设备[{}]图库[{}]人员[{}]查询同步记录:[{}]", deviceId, groupId, personId, JSON.toJSONString(syncLogs));
            // 日志存在时,更新
            if (!CollectionUtils.isEmpty(syncLogs)) {
                updateSyncLog(syncLogs.get(0), personInfo);
                continue;
            }
            // 根据人员Id查询图库人员关联
            QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
            queryGroupPersonDTO.setImageStoreId(groupId);
            queryGroupPersonDTO.setPersonId(personId);

            // Without a store-person link no log is created, because a new log takes its link id
            // and last update time from that row.
            List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.query(queryGroupPersonDTO);
            if (CollectionUtils.isEmpty(groupPersonRefList)) {
                logger.debug("根据图库Id[{}],人员Id[{}]查询不存在图库人员关联记录", groupId, personInfo.getUserId());
                continue;
            }

            // 获取同步锁, 防止并发重复生成同步记录
            if (lockSyncLog(deviceId, groupId, personId)) {
                // The lock is released right after the insert. insertSyncLog catches failures of
                // the log insert itself but not of the device-person mapper. If those throw, the
                // unlock is skipped and the key lapses after syncLogExpireTime.
                insertSyncLog(deviceId, groupId, personId, personInfo, groupPersonRefList.get(0));
                unlockSyncLog(deviceId, groupId, personId);
            } else {
                //阻塞1S
                try {
                    // Another caller holds the lock, so this one waits one second and re-reads. If
                    // the log still does not exist, this person gets no log on this call. An
                    // interrupt restores the thread's flag, and the loop goes on with the next
                    // person.
                    Thread.sleep(1000);
                    syncLogs = devicePersonSyncLogMapper.query(dto);
                    if (!CollectionUtils.isEmpty(syncLogs)) {
                        //等待其他线程生成同步记录后更新同步日志
                        updateSyncLog(syncLogs.get(0), personInfo);
                    }
                } catch (InterruptedException e) {
                    logger.error("CpOrgDevieKitServiceImpl lock sync log sleep error:{}", e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }

        }
    }

    private void insertSyncLog(String deviceId, String groupId, String personId,
                               UpdatePersonResult.PersonData personInfo, GroupPersonRef groupPersonRef) {
        // 设备人员Id
        DevicePerson queryDevicePerson = new DevicePerson();
        // A device-person row is found or created first, and its id goes into the log's
        // devicePersonRefId. If the insert reports 0 rows, that field stays null.
        queryDevicePerson.setDeviceId(deviceId);
        queryDevicePerson.setPersonId(personId);
        List<DevicePerson> dbDevicePersonList = devicePersonMapper.query(queryDevicePerson);
        DevicePerson dbDevicePerson = null;
        //设备-人员不存在时，插入设备-人员
        if (CollectionUtils.isEmpty(dbDevicePersonList)) {
            DevicePerson newDevicePerson = new DevicePerson();
            newDevicePerson.setId(uuidSerial.uuid());
            newDevicePerson.setDeviceId(deviceId);
            newDevicePerson.setPersonId(personId);
            newDevicePerson.setType(personInfo.getType());
            newDevicePerson.setCreateTime(System.currentTimeMillis());
            newDevicePerson.setLastUpdateTime(System.currentTimeMillis());
            int res = devicePersonMapper.insertSelective(newDevicePerson);
            if (res > 0) {
                dbDevicePerson = newDevicePerson;
            }
        } else {
            dbDevicePerson = dbDevicePersonList.get(0);
        }
        DevicePersonSyncLog newSyncLog = new DevicePersonSyncLog();
        // A new log starts at count 1 with status PULL. lastUpdateTime comes from the store-person
        // link, while the create and pull times are now.
        newSyncLog.setId(uuidSerial.uuid());
        newSyncLog.setDeviceId(deviceId);
        newSyncLog.setImageStoreId(groupId);
        newSyncLog.setPersonId(personId);
        newSyncLog.setGroupPersonRefId(groupPersonRef.getId());
        newSyncLog.setStatus(SyncStatusEnum.PULL.getValue());
        newSyncLog.setCount(1);
        newSyncLog.setCreateTime(System.currentTimeMillis());
        newSyncLog.setLastUpdateTime(groupPersonRef.getLastUpdateTime());
        newSyncLog.setLastPullTime(System.currentTimeMillis());
        // The image id is the first face's id. A person with no faces gets an error message
        // instead and keeps a null image id.
        if (!CollectionUtils.isEmpty(personInfo.getFaceData())) {
            newSyncLog.setImageId(personInfo.getFaceData().get(0).getFaceId());
        }
        newSyncLog.setUpdateInfo("生成同步记录,同步状态:设备已拉取");
        newSyncLog.setDevicePersonRefId(null != dbDevicePerson ? dbDevicePerson.getId() : null);
        // isDel holds the person's type as sent on this page, so a deleted entry is logged as
        // such.
        newSyncLog.setIsDel(personInfo.getType());
        if (CollectionUtils.isEmpty(personInfo.getFaceData())) {
            newSyncLog.setErrorMessage("无识别照,设备无需上报");
        }
        logger.debug("新增同步记录[{}],[{}]", newSyncLog.getId(), newSyncLog);
        // A failed insert is only logged. The caller still releases the lock, and the next pull
        // retries creation because no log exists yet.
        try {
            devicePersonSyncLogMapper.insertSelective(newSyncLog);
        } catch (Exception e) {
            logger.error("新增同步记录失败,报错：{}", e.getMessage());
        }
        logger.debug("新增同步记录[{}],设备已拉取,count[1]", newSyncLog.getId());
    }

    private void updateSyncLog(DevicePersonSyncLog dbSyncLog, UpdatePersonResult.PersonData personInfo) {
        // A repeat pull resets the status to PULL and clears code and error. It then sets a new
        // error message only when the person has no faces.
        dbSyncLog.setStatus(SyncStatusEnum.PULL.getValue());
        dbSyncLog.setCode("");
        dbSyncLog.setErrorMessage("");
        dbSyncLog.setLastPullTime(System.currentTimeMillis());
        dbSyncLog.setUpdateInfo("存在同步记录,更新同步状态:设备已拉取");
        //check是删除还是新增
        dbSyncLog.setIsDel(personInfo.getType());
        if (!CollectionUtils.isEmpty(personInfo.getFaceData())) {
            dbSyncLog.setImageId(personInfo.getFaceData().get(0).getFaceId());
        } else {
            dbSyncLog.setErrorMessage("无识别照,设备无需上报");
        }
        // The mapper call is the one that bumps the count. The debug line below computes count + 1
        // from the in-memory value rather than reading it back.
        devicePersonSyncLogMapper.updateStatusAndCountInc(dbSyncLog);
        logger.debug("更新同步记录[{}],设备已拉取,count[{}]", dbSyncLog.getId(), dbSyncLog.getCount() + 1);
        logger.debug("更新同步记录[{}],[{}]", dbSyncLog.getId(), dbSyncLog);
    }

    private void updatePersonData(AtomicDeviceGetResult device, UpdatePersonParam updatePersonParam, List<UpdatePersonResult.PersonData> personData) {
        /*设备是否支持绑定多个图库*/
        if (null != device.getSupportMultiPersonGroup()
                && Objects.equals(Integer.valueOf(device.getSupportMultiPersonGroup().intValue()),
                Integer.valueOf(DeviceAbilityEnum.SUPPORT_MULTI_PERSON_GROUP.getCode()))) {
            logger.debug("设备code[{}]支持多图库", updatePersonParam.getDeviceId());
            return;
        }
        // A null id list from the mapper becomes empty. The current group is then removed from it.
        // Example: a device bound to A, B and C that pulls B gets [A, C].
        List<String> imageStoreIds = Optional.ofNullable(deviceImageStoreMapper.findImageStoreIds(device.getId(), (short) 1)).orElse(new ArrayList<>());
        imageStoreIds = imageStoreIds.stream().filter(id -> !id.equals(updatePersonParam.getGroupId())).collect(Collectors.toList());
        DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
        dto.setDeviceId(device.getId());
        dto.setImageStoreIds(imageStoreIds);

        // One DevicePerson object is reused for every person; its person id, time and type are
        // overwritten before each update.
        DevicePerson devicePerson = new DevicePerson();
        devicePerson.setDeviceId(device.getId());
        // Each person is handled on its own. An exception is logged and the loop moves on, so one
        // bad entry does not stop the rest of the page.
        personData.stream().forEach(personInfo -> {
            try {
                // Only NORMAL and DELETED types are merged; the DELETED case uses the other
                // stores' dates as the base. Any other type skips the merge but still updates the
                // device-person row.
                if (personInfo.getType().equals((int) DelStatusEnum.NORAML.getCode().shortValue())) {
                    handlePersonValidDate(updatePersonParam, dto, personInfo, false);
                } else if (personInfo.getType().equals((int) DelStatusEnum.DELETED.getCode().shortValue())) {
                    handlePersonValidDate(updatePersonParam, dto, personInfo, true);
                }
                devicePerson.setPersonId(personInfo.getUserId());
                devicePerson.setLastUpdateTime(System.currentTimeMillis());
                devicePerson.setType(personInfo.getType());
                devicePersonMapper.updateSelective(devicePerson);
            } catch (Exception e) {
                logger.error("更新personData异常:{}", e.getMessage());
            }
        });
    }

    /**
     * 处理单个人在所有身份库中的有效期
     *
     * @param dto
     * @param personInfo
     */
    private void handlePersonValidDate(UpdatePersonParam updatePersonParam, DevicePersonSyncLogDTO dto, UpdatePersonResult.PersonData personInfo, boolean del) {
        // Leaves personInfo as it is when the device has no other bound stores, or when the person
        // has no remaining link in them. Otherwise it rewrites type, status, expiry and possibly
        // reserveInfo.
        logger.debug("设备[{}]处理人员[{}],Type[{}]", dto.getDeviceId(), dto.getPersonId(), personInfo.getType());
        if (CollectionUtils.isEmpty(dto.getImageStoreIds())) {
            logger.warn("设备[{}]未关联其他图库", dto.getDeviceId());
            return;
        }
        //查询图库人员
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setPersonId(personInfo.getUserId());
        queryGroupPersonDTO.setImageStoreIds(dto.getImageStoreIds());
        // Fetches this person's links in every other store of the device; a null result becomes an
        // empty list.
        List<GroupPersonRef> otherGroupPersons = Optional.ofNullable(groupPersonRefMapper.query(queryGroupPersonDTO)).orElse(new ArrayList<>());
        // 过滤掉删除的人员
        otherGroupPersons = otherGroupPersons.stream().filter(groupPersonRef -> -1 != groupPersonRef.getStatus().shortValue() || DelStatusEnum.DELETED.getCode().shortValue() != groupPersonRef.getIsDel().shortValue()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(otherGroupPersons)) {
            logger.warn("设备[{}]人员[{}]未关联其他图库", dto.getDeviceId(), dto.getPersonId());
            return;
        }
        Long currentTime = System.currentTimeMillis();
        // Branches on the validity flag the device sent with its request. A null flag or
        // NOT_SUPPORT_PERSON_VALIDDATE takes the simpler path below.
        if (null != updatePersonParam.getSupportPersonValiddate() && updatePersonParam.getSupportPersonValiddate() != DeviceAbilityEnum.NOT_SUPPORT_PERSON_VALIDDATE.getCode()) {
            // 支持有效期
            logger.debug("设备[{}]支持有效期", dto.getDeviceId());

            Set<String> validDateCronSet = new HashSet<>();
            // 处理 reserveInfo 中的 passCrons 规则集合
            JSONObject jsonObject = Optional.ofNullable(JSONObject.parseObject(personInfo.getReserveInfo())).orElse(new JSONObject());
            JSONArray jsonArray = jsonObject.getJSONArray("passCrons");
            if (null != jsonArray && jsonArray.size() > 0) {
                jsonArray.stream().forEach(json -> {
                    validDateCronSet.add(json.toString());
                });
            }

            Long expiryBeginDate = personInfo.getExpiryBeginDate();
            Long expiryEndDate = personInfo.getExpiryEndDate();

            // 人员需要删除时，以其他图库中的有效期为基准
            if (del) {
                expiryBeginDate = otherGroupPersons.get(0).getExpiryBeginDate();
                expiryEndDate = otherGroupPersons.get(0).getExpiryEndDate();
            }
            // Widens the range across all other links. A link with neither date makes the person
            // permanent, so both dates become null and the loop stops. Otherwise it takes the
            // smaller begin and the larger end, and a null on the running value stays null.
            // Example: own 100–200 with others 50–150 and 120–300 gives 50–300.
            for (GroupPersonRef groupPersonRef : otherGroupPersons) {
                if (null == groupPersonRef.getExpiryBeginDate() && null == groupPersonRef.getExpiryEndDate()) {
                    //人员在其他图库中无有效期，有效期置空，表永久有效
                    expiryBeginDate = null;
                    expiryEndDate = null;
                    break;
                } else {
                    // 寻找最小开始时间
                    if (null != groupPersonRef.getExpiryBeginDate() && null != expiryBeginDate
                            && groupPersonRef.getExpiryBeginDate() < expiryBeginDate) {
                        expiryBeginDate = groupPersonRef.getExpiryBeginDate();
                    }
                    // 寻找最大的结束时间
                    if (null != groupPersonRef.getExpiryEndDate() && null != expiryEndDate
                            && groupPersonRef.getExpiryEndDate() > expiryEndDate) {
                        expiryEndDate = groupPersonRef.getExpiryEndDate();
                    }
                }
                // Cron rules are collected only from links the loop reached. A link with no dates
                // breaks out before this point, so its rules and those of later links are not
                // added.
                if (StringUtils.isNotBlank(groupPersonRef.getValidDateCron())) {
                    JSONArray.parseArray(groupPersonRef.getValidDateCron()).stream().forEach(json -> {
                        validDateCronSet.add(json.toString());
                    });
                }
            }

            // The merged person is always sent as NORMAL with status 1. Status drops to 0 only
            // while the merged begin date is still in the future, for example a begin an hour from
            // now.
            personInfo.setType((int) DelStatusEnum.NORAML.getCode().shortValue());
            personInfo.setStatus(1);
            if (null != expiryBeginDate && currentTime < expiryBeginDate) {
                personInfo.setStatus(0);
            }
            personInfo.setExpiryBeginDate(expiryBeginDate);
            personInfo.setExpiryEndDate(expiryEndDate);

            // The merged cron set replaces passCrons, and the object is written back to
            // reserveInfo as a JSON string.
            jsonObject.put("passCrons", validDateCronSet);
            personInfo.setReserveInfo(JSON.toJSONString(jsonObject));

            logger.debug("设备[{}]人员[{}]设置有效期[{}]-[{}]", dto.getDeviceId(), dto.getPersonId(), expiryBeginDate, expiryEndDate);
        } else {
            // 不支持有效期
            logger.debug("设备[{}]不支持有效期", dto.getDeviceId());

            // Without validity support, the person is set to NORMAL and status 1 if any other link
            // is valid right now, with a null bound counting as open. Example: another link valid
            // from yesterday to tomorrow revives a DELETED entry. If none is valid now, the entry
            // stays as mapped.
            Optional<GroupPersonRef> optional = otherGroupPersons.stream().filter(result -> (null == result.getExpiryBeginDate() || currentTime >= result.getExpiryBeginDate()) && (null == result.getExpiryEndDate() || currentTime <= result.getExpiryEndDate())).findFirst();
            if (optional.isPresent()) {
                GroupPersonRef groupPersonRef = optional.get();
                logger.debug("设备[{}]人员[{}]在图库[{}]中有效,有效期[{}]-[{}]", dto.getDeviceId(), dto.getPersonId(), groupPersonRef.getImageStoreId(), groupPersonRef.getExpiryBeginDate(), groupPersonRef.getExpiryEndDate());
                personInfo.setType((int) DelStatusEnum.NORAML.getCode().shortValue());
                personInfo.setStatus(1);
            }
        }
    }

    /**
     * 人员同步 Log 获取锁
     *
     * @param deviceId
     * @param imageStoreId
     * @param personId
     */
    private synchronized boolean lockSyncLog(String deviceId, String imageStoreId, String personId) {
        // Key and value are both built from device, store and person ids. setIfAbsent claims the
        // key across instances sharing the Redis store, and the TTL is set only after a successful
        // claim. A null reply from Redis counts as not acquired. synchronized serialises callers
        // within this bean only.
        String value = deviceId + "_" + imageStoreId + "_" + personId;
        String key = SYNC_LOG_KEY + value;
        if (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value))) {
            return false;
        } else {
            redisTemplate.expire(key, syncLogExpireTime, TimeUnit.SECONDS);
            return true;
        }
    }

    /**
     * 人员同步 Log 释放锁
     *
     * @param deviceId
     * @param imageStoreId
     * @param personId
     */
    private synchronized boolean unlockSyncLog(String deviceId, String imageStoreId, String personId) {
        // Deletes the lock key when it still exists. It returns false when the key has already
        // lapsed through its TTL.
        String value = deviceId + "_" + imageStoreId + "_" + personId;
        String key = SYNC_LOG_KEY + value;
        if (redisTemplate.hasKey(key)) {
            redisTemplate.delete(key);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 添加同步记录
     *
     * @param deviceId
     * @param groupId
     * @param PersonDatas
     */
    private void addSyncLogForPicUpdate(String deviceId, String groupId, List<UpdatePictureResult.ImageData> PersonDatas) {
        // Same shape as the feature log: one aggregate request with type and face id per image. An
        // empty list sends nothing, and a failure is only logged.
        if (CollectionUtils.isEmpty(PersonDatas)) {
            return;
        }
        DeviceImageStoreSynLogAddParam addParam = new DeviceImageStoreSynLogAddParam();
        addParam.setDeviceId(deviceId);
        addParam.setGroupId(groupId);
        List<DeviceImageStoreSynLogAddParam.ImageData> imageData = new ArrayList<>();
        for (UpdatePictureResult.ImageData Person : PersonDatas) {
            DeviceImageStoreSynLogAddParam.ImageData image = new DeviceImageStoreSynLogAddParam.ImageData();
            image.setType(Person.getType().shortValue());
            image.setFaceId(Person.getFaceId());
            imageData.add(image);
        }
        addParam.setImageData(imageData);
        LansatecResult<Boolean> result = aggImageStoreSyncLogService.addLog(addParam);
        if (!result.isSuccess()) {
            logger.error("addSyncLogForPicUpdate error, deviceId:[{}],gourpId:[{}],result:[{}]", deviceId, groupId, JSON.toJSON(result));
        }
    }

    /**
     * 根据设备id、图库id判断图库-设备关系是否存在
     *
     * @param groupId
     * @param deviceId
     * @param lansatecCallContext
     * @return true存在，false不存在
     */
    private boolean checkDeviceImageStoreIdRefExist(String groupId, String deviceId, LansatecCallContext lansatecCallContext) {
        // Returns false both when the service call fails and when it finds no binding, so callers
        // treat both cases the same. Both are logged as an unbound device.
        DeviceImageStoreQueryParam queryParam = new DeviceImageStoreQueryParam();
        queryParam.setDeviceId(deviceId);
        queryParam.setImageStoreId(groupId);
        LansatecResult<List<DeviceImageStoreQueryResult>> queryResult = aggDeviceImageStoreService.query(queryParam, lansatecCallContext);
        if (!queryResult.isSuccess() || CollectionUtils.isEmpty(queryResult.getData())) {
            logger.warn("{} device no bind imageStore  {}", deviceId, groupId);
            return false;
        } else {
            return true;
        }

    }

    /**
     * check设备关联关系查询
     *
     * @param deviceId 设备主键id
     * @return 设备关联的图库集合，无关联时返回空列表
     */
    private List<UpdateGroupResult.Group> getImageStoreRelationGroup(String deviceId, LansatecCallContext lansatecCallContext) throws ServiceException {
        // Builds one Group per bound store, using the last update time from the person-link
        // service. Stores missing from that service's answer are left out of the list.
        List<DeviceImageStoreQueryResult> imageStoreRelation = getImageStoreRelation(deviceId, lansatecCallContext);
        List<UpdateGroupResult.Group> imageStoreIds = new ArrayList<>();
        if (CollectionUtils.isEmpty(imageStoreRelation)) {
            return imageStoreIds;
        }

        DeviceImagePersonRefQuery query = new DeviceImagePersonRefQuery();
        // Store ids are pulled out of the relation list by the property name imageStoreId.
        query.setImageStoreIds(Collections3.extractToList(imageStoreRelation, "imageStoreId"));
        LansatecResult<List<DeviceImagePersonRefResult>> personRefs = cpDeviceImagePersonService.getImagePersonRefs(query, lansatecCallContext);
        // A failed link query is rethrown as ServiceException with the service's own code and
        // message.
        if (!personRefs.isSuccess()) {
            throw new ServiceException(personRefs.getCode(), personRefs.getMessage());
        }
        Map<String, Long> personRefMap = new HashMap<>();
        List<DeviceImagePersonRefResult> personRefsData = personRefs.getData();
        for (DeviceImagePersonRefResult deviceImagePersonRefResult : personRefsData) {
            // If two entries share a store id, the later one's time is kept.
            personRefMap.put(deviceImagePersonRefResult.getImageStoreId(), deviceImagePersonRefResult.getImageLastUpdateTime());
        }
        for (DeviceImageStoreQueryResult relationStatusResult : imageStoreRelation) {
            if (!personRefMap.containsKey(relationStatusResult.getImageStoreId())) {
                continue;
            }
            UpdateGroupResult.Group groupResult = new UpdateGroupResult.Group();
            groupResult.setGroupId(relationStatusResult.getImageStoreId());
            groupResult.setGroupInfo(relationStatusResult.getImageStoreName());
            groupResult.setLastUpdateTime(personRefMap.get(relationStatusResult.getImageStoreId()));
            imageStoreIds.add(groupResult);

        }
        return imageStoreIds;
    }

    /**
     * Loads every store bound to the device. Unlike checkDeviceImageStoreIdRefExist, it throws
     * instead of returning empty.
     */
    private List<DeviceImageStoreQueryResult> getImageStoreRelation(String deviceId, LansatecCallContext lansatecCallContext) throws ServiceException {
        DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
        storeQueryParam.setDeviceId(deviceId);
        LansatecResult<List<DeviceImageStoreQueryResult>> queryResult = aggDeviceImageStoreService.query(storeQueryParam, lansatecCallContext);
        // Success is judged by comparing the result code with a fixed code, not by isSuccess(),
        // and any other code is rethrown.
        if (!"00000000".equals(queryResult.getCode())) {
            throw new ServiceException(queryResult.getCode(), queryResult.getMessage());
        }
        List<DeviceImageStoreQueryResult> withRelationStatusData = queryResult.getData();
        if (CollectionUtils.isEmpty(withRelationStatusData)) {
            // A device with no bound store raises an error, with the device id appended to the
            // message, so onUpdateGroupRequest fails for such devices.
            throw new ServiceException("53012488", getMessage("53012488") + "---" + deviceId);
        }
        return withRelationStatusData;
    }

    /**
     * Returns the first device that the code query lists. A failed query or an empty list raises
     * the not-found error, which is logged with the code and rethrown.
     */
    private AtomicDeviceGetResult checkAndGetDeviceByCode(String deviceCode, LansatecCallContext context) throws ServiceException {
        CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
        coreDeviceQueryParam.setDeviceCode(deviceCode);
        try {
            LansatecResult<List<AtomicDeviceGetResult>> deviceQueryResult = atomicDeviceService.list(coreDeviceQueryParam, context);
            if (!deviceQueryResult.isSuccess() || CollectionUtils.isEmpty(deviceQueryResult.getData())) {
                throw new ServiceException("53013548", getMessage("53013548"));
            }
            return deviceQueryResult.getData().get(0);
        } catch (ServiceException e) {
            logger.error("check device exist exception, deviceCode:[{}]", deviceCode, e);
            throw e;
        }
    }
}
