/*
 * Serves devices that pull person changes for an image store, and records what each device reports
 * it has pulled. The pull queries read group-person links after a last-update-time and sequence
 * cursor, enrich each link with the stored person's card data, picture URLs and optional base64
 * image, and return a page; one variant adds validity crons, elevator floors and a default floor
 * name, and another returns face features instead. PageHelper's startPage and orderBy set
 * thread-local state that the very next mapper query consumes, so those calls must stay directly
 * before the mapper call they page. Sync logs are written on an async executor, and a Redis key
 * makes concurrent callers for the same device, store and person let only one of them insert the
 * log.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreQueryParam;
import cn.lansatec.client.aggregate.application.result.ApplicationImageStoreQueryResult;
import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgImageFeatureQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageFeatureResult;
import cn.lansatec.client.aggregate.group.service.AgImageFeatureService;
import cn.lansatec.client.organization.common.enums.DeviceAbilityEnum;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.client.organization.param.QueryZoneForm;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.client.organization.service.store.param.BatchPassRuleParam;
import cn.lansatec.client.organization.service.store.param.DeviceImagePersonRefQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdateFeatureQuery;
import cn.lansatec.client.organization.service.store.param.DeviceImageUpdatePersonQuery;
import cn.lansatec.client.organization.service.store.param.PassRuleParam;
import cn.lansatec.client.organization.service.store.result.BatchPassRuleResult;
import cn.lansatec.client.organization.service.store.result.DeviceImagePersonRefResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdateFeautreResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageUpdatePersonResult;
import cn.lansatec.client.organization.service.store.service.CpDeviceImagePersonService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.GroupPersonRefDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.DevicePerson;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.DevicePersonMapper;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.device.sdk.protocol.entity.v2proto.http.result.UpdatePersonResult;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.FileUtil;
import cn.lansatec.service.organization.compare.NaturalOrderComparator;
import cn.lansatec.service.organization.service.feign.ElevatorAppFeignClient;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.pagehelper.Page;
import com.github.pagehelper.page.PageMethod;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class CpDeviceImagePersonServiceImpl extends AbstractImagStoreService implements CpDeviceImagePersonService {

    /**
     * Prefix of the Redis lock key; the full key is this prefix plus
     * deviceId_imageStoreId_personId, and the suffix is also stored as the value.
     */
    private static final String SYNC_LOG_KEY = "lock_sync_log_";

    /**
     * Seconds of TTL given to a sync-log lock key once it is set, default 10, so a key that is
     * never deleted lapses on its own after that time.
     */
    @Value("${lansatec.person.sync-log-expire-time:10}")
    private long syncLogExpireTime;

    @Resource
    private GroupPersonRefMapper groupPersonRefMapper;

    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;

    @Autowired
    private AgImageFeatureService agImageFeatureService;

    /**
     * Prepended directly to the stored relative picture paths to form the URLs sent to devices,
     * with no separator added.
     */
    @Value("${lansatec.component.file.urlPrefix}")
    private String fileUrlPrefix;
    /**
     * When true, the show picture is also fetched and embedded as base64, but only for persons
     * whose computed status is 1.
     */
    @Value("${lansatec.component.imagePerson.imagebase64.enable:false}")
    private Boolean base64Enable;

    @Resource
    private ZoneFeignClient zoneFeignClient;
    @Resource
    private ElevatorAppFeignClient elevatorAppFeignClient;
    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;
    @Resource
    private DevicePersonMapper devicePersonMapper;
    @Resource
    private UUIDSerial uuidSerial;
    @Autowired
    private StringRedisTemplate redisTemplate;

    @Resource
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;
    @Resource
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;
    @Resource
    private ApplicationImageStoreService appImageStoreService;

    /**
     * Returns, for each requested store, the last-update time of its most recently updated link. A
     * store with no links gets no entry, so the result can be shorter than the input list.
     */
    @Override
    public LansatecResult<List<DeviceImagePersonRefResult>> getImagePersonRefs(DeviceImagePersonRefQuery queryParam, LansatecCallContext context)
            throws ServiceException {

        List<DeviceImagePersonRefResult> deviceImagePersonRefResults = new ArrayList<>();

        // At least one of the single id or the id list must be given; otherwise the call returns a
        // failure with this code instead of an empty list.
        if (StringUtils.isBlank(queryParam.getImageStoreId()) && CollectionUtils.isEmpty(queryParam.getImageStoreIds())) {
            return LansatecResult.fail("53013500", getMessage("53013500"));
        }

        // A non-blank single id overrides the list, so the request's own list is replaced and only
        // that one store is queried.
        if (StringUtils.isNotBlank(queryParam.getImageStoreId())) {
            queryParam.setImageStoreIds(Lists.newArrayList(queryParam.getImageStoreId()));
        }

        List<String> imageStoreIds = queryParam.getImageStoreIds();

        for (String imageId : imageStoreIds) {
            DeviceImagePersonRefResult deviceImagePersonRefResult = new DeviceImagePersonRefResult();
            deviceImagePersonRefResult.setImageStoreId(imageId);
            QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
            queryGroupPersonDTO.setImageStoreId(imageId);
            // Page size 1 with descending update time makes the page's only row the newest link;
            // the caller's current page is used as the page number, so page 1 yields the newest,
            // page 2 the second newest.
            com.github.pagehelper.page.PageMethod.startPage(queryParam.getCurrentPage(), 1);
            PageMethod.orderBy("LAST_UPDATE_TIME DESC");
            Page<GroupPersonRef> groupPersonRefs = (Page<GroupPersonRef>) groupPersonRefMapper.query(queryGroupPersonDTO);
            if (CollectionUtils.isNotEmpty(groupPersonRefs.getResult())) {
                Long lastUpdateTime = groupPersonRefs.getResult().get(0).getLastUpdateTime();
                deviceImagePersonRefResult.setImageLastUpdateTime(lastUpdateTime);
                deviceImagePersonRefResults.add(deviceImagePersonRefResult);
            }
        }

        return LansatecResult.success(deviceImagePersonRefResults);
    }

    /**
     * Incremental pull of person changes for one store, paged by PageHelper. The ascending order
     * on update time then person id gives the cursor a stable order, and the returned total comes
     * from the PageHelper count.
     */
    @Override
    public LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> getDeviceImageUpdatePersonInfo(DeviceImageUpdatePersonQuery query,
            LansatecCallContext context) throws ServiceException {
        List<DeviceImageUpdatePersonResult> deviceImageUpdatePersonResults = new ArrayList<>();
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setImageStoreId(query.getImageStoreId());
        queryGroupPersonDTO.setLastUpdateTime(query.getLastUpdateTime());
        queryGroupPersonDTO.setSequenceId(String.valueOf(query.getSequenceId()));
        LansatecPageInfo page = new LansatecPageInfo(query.getCurrentPage(), query.getRowsOfPage());
        com.github.pagehelper.page.PageMethod.startPage(query.getCurrentPage(), query.getRowsOfPage());
        PageMethod.orderBy("LAST_UPDATE_TIME ASC,PERSON_ID ASC");
        Page<GroupPersonRef> groupPersonRefs = (Page<GroupPersonRef>) groupPersonRefMapper.query(queryGroupPersonDTO);
        List<GroupPersonRef> personRefsResult = groupPersonRefs.getResult();

        for (GroupPersonRef groupPersonRef : personRefsResult) {
            // Links without a person id are dropped from the page, but they still count in the
            // total taken from the Page.
            if (groupPersonRef.getPersonId() == null) {
                continue;
            }
            DeviceImageUpdatePersonResult deviceImageUpdatePersonResult = new DeviceImageUpdatePersonResult();
            deviceImageUpdatePersonResult.setPersonId(groupPersonRef.getPersonId());

            // A device that declares validity-date support gets its type from the link status,
            // where -1 maps to the deleted code and anything else to the normal code; other
            // devices get the raw isDel value.
            if (query.getSupportPersonValiddate() != null
                    && DeviceAbilityEnum.SUPPORT_PERSON_VALIDDATE.getCode() == query.getSupportPersonValiddate().intValue()) {
                if (-1 == groupPersonRef.getStatus().shortValue()) {
                    deviceImageUpdatePersonResult.setType((int) DelStatusEnum.DELETED.getCode().shortValue());
                } else {
                    deviceImageUpdatePersonResult.setType((int) DelStatusEnum.NORAML.getCode().shortValue());
                }
            } else {
                deviceImageUpdatePersonResult.setType(groupPersonRef.getIsDel().intValue());
            }

            // Status is 1 only when isDel equals the normal code; a null or any other isDel gives
            // 0.
            if (groupPersonRef.getIsDel() != null && DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                deviceImageUpdatePersonResult.setStatus(1);
            } else {
                deviceImageUpdatePersonResult.setStatus(0);
            }
            deviceImageUpdatePersonResult.setImageStoreId(groupPersonRef.getImageStoreId());
            deviceImageUpdatePersonResult.setTimestamp(groupPersonRef.getLastUpdateTime());
            // The person id is parsed as the sequence id, so person ids must be decimal strings
            // that fit in a long or Long.valueOf throws.
            deviceImageUpdatePersonResult.setSequenceId(Long.valueOf(groupPersonRef.getPersonId()));
            deviceImageUpdatePersonResult.setExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
            deviceImageUpdatePersonResult.setExpiryEndDate(groupPersonRef.getExpiryEndDate());

            // One primary-key lookup per link; a page of N links costs N extra queries.
            ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(groupPersonRef.getPersonId());
            if (imgStorePerson != null) {
                deviceImageUpdatePersonResult.setImageStoreId(groupPersonRef.getImageStoreId());
                // With existing reserve info, card fields are overwritten only where the key is
                // already present and the person has a value. For example, a reserve of
                // {"icCardNo":"a"} and a person card of "123" yields {"icCardNo":"123"}, and
                // icCardType stays absent even if the person has one.
                if (StringUtils.isNotBlank(imgStorePerson.getReserveInfo())) {
                    JSONObject json = JSONObject.parseObject(imgStorePerson.getReserveInfo());
                    if (null != json.get("icCardNo") && StringUtils.isNotBlank(imgStorePerson.getIcCardNo())) {
                        json.put("icCardNo", imgStorePerson.getIcCardNo());
                    }

                    if (null != json.get("icCardType") && StringUtils.isNotBlank(imgStorePerson.getIcCardType())) {
                        json.put("icCardType", imgStorePerson.getIcCardType());
                    }

                    deviceImageUpdatePersonResult.setReserveInfo(JSON.toJSONString(json));
                } else {
                    JSONObject json = new JSONObject();
                    if (StringUtils.isNotBlank(imgStorePerson.getIcCardNo())) {
                        json.put("icCardNo", imgStorePerson.getIcCardNo());
                    }

                    if (StringUtils.isNotBlank(imgStorePerson.getIcCardType())) {
                        json.put("icCardType", imgStorePerson.getIcCardType());
                    }

                    deviceImageUpdatePersonResult.setReserveInfo(JSON.toJSONString(json));
                }

                deviceImageUpdatePersonResult.setName(imgStorePerson.getName());
                deviceImageUpdatePersonResult.setMobileNumber(imgStorePerson.getPhone());
                if (imgStorePerson.getCreateTime() != null) deviceImageUpdatePersonResult.setCreateDate(imgStorePerson.getCreateTime().toString());
                List<DeviceImageUpdatePersonResult.FaceData> faceDatas = new ArrayList<>();
                // The face list is empty, not null, when there is no compare picture; the face id
                // is the person's image id.
                if (StringUtils.isNotBlank(imgStorePerson.getComparePicture())) {
                    DeviceImageUpdatePersonResult.FaceData personFaceData = new DeviceImageUpdatePersonResult.FaceData();
                    personFaceData.setFaceId(imgStorePerson.getImageId());
                    personFaceData.setPictureUrl(fileUrlPrefix + imgStorePerson.getComparePicture());
                    faceDatas.add(personFaceData);
                }
                deviceImageUpdatePersonResult.setFaceData(faceDatas);
                if (StringUtils.isNotBlank(imgStorePerson.getShowPicture())) {
                    DeviceImageUpdatePersonResult.ImageData imageData = new DeviceImageUpdatePersonResult.ImageData();
                    try {
                        imageData.setImageUrl(fileUrlPrefix + imgStorePerson.getShowPicture());
                        // Base64 embedding needs both the flag and an active status. If building
                        // the image fails, the exception is logged and setShowImage is skipped, so
                        // the result carries no show image at all.
                        if (base64Enable && deviceImageUpdatePersonResult.getStatus() == 1) {
                            imageData.setImageType(0);
                            imageData.setImage(FileUtil.url2base64(imageData.getImageUrl()));
                        }
                        deviceImageUpdatePersonResult.setShowImage(imageData);
                    } catch (Exception e) {
                        logger.warn("{} imageData url2BASE64 error {}", imageData.getImageUrl(), e.getMessage());
                    }
                }
            } else {
                // A link whose person row is gone is sent with status 0, while its type keeps the
                // value computed above.
                deviceImageUpdatePersonResult.setStatus(0);
            }
            deviceImageUpdatePersonResults.add(deviceImageUpdatePersonResult);
        }
        LansatecPageAble<DeviceImageUpdatePersonResult> resultLansatecPageAble =
                new LansatecPageAble(deviceImageUpdatePersonResults, page, groupPersonRefs.getTotal());
        return LansatecResult.success(resultLansatecPageAble);
    }

    /**
     * Reports whether a store is bound to the elevator dispatch application. It returns true only
     * when the query succeeds and the first returned binding's application name equals that fixed
     * name; any further bindings are ignored.
     */
    private boolean elevatorGroup(String imageStoreId, LansatecCallContext context) {
        Boolean elevatorGroup = false;
        ApplicationImageStoreQueryParam queryParam = new ApplicationImageStoreQueryParam();
        queryParam.setImageStoreId(imageStoreId);
        LansatecResult<List<ApplicationImageStoreQueryResult>> appImageStoreResult = appImageStoreService.query(queryParam, context);
        if (appImageStoreResult.isSuccess() && !CollectionUtils.isEmpty(appImageStoreResult.getData())
                && "派梯应用".equals(appImageStoreResult.getData().get(0).getApplicationName())) {
            elevatorGroup = true;
        }
        return elevatorGroup;
    }

    /**
     * Builds a map from person id to a comma-joined list of pass zone names. It loads the
     * comma-joined organization and label ids per person, sends one batch pass-rule request
     * carrying the caller's company id, and returns an empty map on empty input or a failed or
     * empty reply.
     */
    private Map<String, String> personPassRule(List<GroupPersonRefDTO> personRefsResult, LansatecCallContext context) {
        Map<String, String> personPassRuleMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(personRefsResult)) {

            // Ids are taken from every link, including those with blank person ids that the caller
            // later skips.
            List<String> personIds = personRefsResult.stream().map(GroupPersonRef::getPersonId).collect(Collectors.toList());

            long t3 = System.currentTimeMillis();
            List<Map<String, String>> personOrgMapList = imgStorePersonOrganizationMapper.groupByPerson(personIds);
            long t4 = System.currentTimeMillis();
            logger.info("20113 getDeviceUpdatePersonInfo queryPersonOrg,spend time {} millis", t4 - t3);
            // Collectors.toMap requires each personId to appear at most once and each orgIds value
            // to be non-null; a duplicate key or a null value throws instead of merging. The same
            // holds for the label map below.
            Map<String, String> personOrgMap =
                    personOrgMapList.stream().collect(Collectors.toMap(map -> map.get("personId"), map -> map.get("orgIds")));

            t3 = System.currentTimeMillis();
            List<Map<String, String>> personLabelMapList = imgStorePersonLabelMapper.groupByPerson(personIds);
            t4 = System.currentTimeMillis();
            logger.info("20113 getDeviceUpdatePersonInfo queryPersonLabel,spend time {} millis", t4 - t3);
            Map<String, String> personLabelMap =
                    personLabelMapList.stream().collect(Collectors.toMap(map -> map.get("personId"), map -> map.get("labelIds")));

            List<PassRuleParam> passRuleParamList = Lists.newArrayListWithCapacity(personIds.size());
            personIds.forEach(personId -> {
                // Comma-joined ids are split into a list, so "o1,o2" becomes [o1, o2]; a person
                // with no row gets an empty list.
                List<String> orgIds =
                        Optional.ofNullable(personOrgMap.get(personId)).map(x -> Arrays.asList(x.split(","))).orElse(new ArrayList<>());
                List<String> labelIds =
                        Optional.ofNullable(personLabelMap.get(personId)).map(x -> Arrays.asList(x.split(","))).orElse(new ArrayList<>());

                PassRuleParam param = new PassRuleParam();
                param.setPersonId(personId);
                param.setIncludeOrganizations(orgIds);
                param.setIncludeLabels(labelIds);
                // The company id is read from the call context, so the context must carry a
                // company.
                param.setBusinessId(context.getCompany().getCompanyId());
                passRuleParamList.add(param);
            });

            t3 = System.currentTimeMillis();
            BatchPassRuleParam batchParam = new BatchPassRuleParam();
            batchParam.setPersonList(passRuleParamList);
            LansatecResult<List<BatchPassRuleResult>> result = elevatorAppFeignClient.batchPassRule(batchParam);
            t4 = System.currentTimeMillis();
            logger.info("20113 getDeviceUpdatePersonInfo batchPassRule,spend time {} millis", t4 - t3);

            // On failure or an empty reply, the map stays empty and each elevator person later
            // gets floors "".
            if (result.isSuccess() && CollectionUtils.isNotEmpty(result.getData())) {
                result.getData().forEach(passRule -> {
                    List<String> zoneNameList =
                            Optional.ofNullable(passRule.getZoneList()).orElse(new ArrayList<>()).stream().map(x -> x.getZoneName())
                                    .collect(Collectors.toList());
                    // Zone names are ordered with the natural-order comparator before joining, so
                    // the string's order does not depend on the order the service returned them
                    // in.
                    Collections.sort(zoneNameList, new NaturalOrderComparator(true));
                    String zoneNameStr = String.join(",", zoneNameList);
                    // If the reply lists a person twice, the later entry replaces the earlier one.
                    personPassRuleMap.put(passRule.getPersonId(), zoneNameStr);
                });
            }
        }
        return personPassRuleMap;
    }

    /**
     * Pull variant that pages inside the mapper query, by page size plus the update-time and
     * sequence cursor, instead of through PageHelper. It adds validity crons, a default floor name
     * and, for elevator stores, floor names to the reserve info. The page total is always reported
     * as 0.
     */
    @Override
    public LansatecResult<LansatecPageAble<DeviceImageUpdatePersonResult>> getDeviceUpdatePersonInfo(DeviceImageUpdatePersonQuery query,
            LansatecCallContext context) throws ServiceException {
        List<DeviceImageUpdatePersonResult> deviceImageUpdatePersonResults = new ArrayList<>();
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setDeviceId(query.getDeviceId());
        queryGroupPersonDTO.setImageStoreId(query.getImageStoreId());
        queryGroupPersonDTO.setLastUpdateTime(query.getLastUpdateTime());
        queryGroupPersonDTO.setSequenceId(String.valueOf(query.getSequenceId()));

        // Only the page size reaches the query; the current page is used just for the returned
        // page info, so paging advances through the cursor fields.
        queryGroupPersonDTO.setPageSize(query.getRowsOfPage());
        LansatecPageInfo page = new LansatecPageInfo(query.getCurrentPage(), query.getRowsOfPage());

        // 查询要更新的人员信息
        long t1 = System.currentTimeMillis();
        List<GroupPersonRefDTO> personRefsResult = groupPersonRefMapper.queryGroupPersonList(queryGroupPersonDTO);
        long t2 = System.currentTimeMillis();
        logger.info("20113 getDeviceUpdatePersonInfo queryGroupPerson,spend time {} millis", t2 - t1);

        // 查询返回值是否为派梯应用的图库，若是，则下发派梯信息
        boolean isElevatorGroup = elevatorGroup(query.getImageStoreId(), context);
        Map<String, String> personPassRuleMap = new HashMap<>();
        if (isElevatorGroup) {
            personPassRuleMap = personPassRule(personRefsResult, context);
        }

        Map<String, String> finalPersonPassRuleMap = personPassRuleMap;
        for (GroupPersonRefDTO groupPersonRef : personRefsResult) {
            // Here blank person ids are skipped, whereas the PageHelper variant skips only null
            // ones.
            if (StringUtils.isBlank(groupPersonRef.getPersonId())) {
                continue;
            }
            DeviceImageUpdatePersonResult deviceImageUpdatePersonResult = new DeviceImageUpdatePersonResult();
            deviceImageUpdatePersonResult.setPersonId(groupPersonRef.getPersonId());

            if (query.getSupportPersonValiddate() != null
                    && DeviceAbilityEnum.SUPPORT_PERSON_VALIDDATE.getCode() == query.getSupportPersonValiddate().intValue()) {
                if (-1 == groupPersonRef.getStatus().shortValue()) {
                    deviceImageUpdatePersonResult.setType((int) DelStatusEnum.DELETED.getCode().shortValue());
                } else {
                    deviceImageUpdatePersonResult.setType((int) DelStatusEnum.NORAML.getCode().shortValue());
                }
            } else {
                deviceImageUpdatePersonResult.setType(groupPersonRef.getIsDel().intValue());
            }

            if (groupPersonRef.getIsDel() != null && DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                deviceImageUpdatePersonResult.setStatus(1);
            } else {
                deviceImageUpdatePersonResult.setStatus(0);
            }
            deviceImageUpdatePersonResult.setImageStoreId(groupPersonRef.getImageStoreId());
            deviceImageUpdatePersonResult.setTimestamp(groupPersonRef.getLastUpdateTime());
            deviceImageUpdatePersonResult.setSequenceId(Long.valueOf(groupPersonRef.getPersonId()));
            deviceImageUpdatePersonResult.setExpiryBeginDate(groupPersonRef.getExpiryBeginDate());
            deviceImageUpdatePersonResult.setExpiryEndDate(groupPersonRef.getExpiryEndDate());

            // 查询要更新的人员基本信息
                ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(groupPersonRef.getPersonId());
            if (imgStorePerson != null) {
                deviceImageUpdatePersonResult.setImageStoreId(groupPersonRef.getImageStoreId());

                    // The JSON starts empty and is replaced by the parsed reserve info when one
                    // exists.
                    JSONObject json = new JSONObject();

                if (StringUtils.isNotBlank(imgStorePerson.getReserveInfo())) {
                    json = JSONObject.parseObject(imgStorePerson.getReserveInfo());
                    if (null != json.get("icCardNo") && StringUtils.isNotBlank(imgStorePerson.getIcCardNo())) {
                        json.put("icCardNo", imgStorePerson.getIcCardNo());
                    }

                    if (null != json.get("icCardType") && StringUtils.isNotBlank(imgStorePerson.getIcCardType())) {
                        json.put("icCardType", imgStorePerson.getIcCardType());
                    }
                } else {
                    if (StringUtils.isNotBlank(imgStorePerson.getIcCardNo())) {
                        json.put("icCardNo", imgStorePerson.getIcCardNo());
                    }

                    if (StringUtils.isNotBlank(imgStorePerson.getIcCardType())) {
                        json.put("icCardType", imgStorePerson.getIcCardType());
                    }
                }

                    // passCrons is put for every person; a null cron disappears on serialization
                    // because fastjson omits null values by default.
                    json.put("passCrons", groupPersonRef.getValidDateCron());

                // 派梯应用下发楼层信息
                if (isElevatorGroup) {
                    // Floors is the person's joined zone names, or "" when the pass-rule map has
                    // no entry for the person.
                    json.put("floors", getFloorInfo(groupPersonRef, finalPersonPassRuleMap));
                }

                    // A default floor id is resolved to a zone name through one remote call per
                    // person, using the first zone returned; if none comes back, the defaultFloor
                    // key is left out.
                    if (StringUtils.isNotBlank(imgStorePerson.getDefaultFloor())) {
                        QueryZoneForm queryZoneForm = new QueryZoneForm();
                        queryZoneForm.setIds(Collections.singletonList(imgStorePerson.getDefaultFloor()));
                        logger.info("楼层信息查询入参为{}", JSON.toJSONString(queryZoneForm));
                    LansatecResult<List<ZoneResult>> zoneDetail = zoneFeignClient.findZonelist(queryZoneForm);
                        logger.info("楼层信息{}", JSON.toJSONString(zoneDetail));
                    if (!CollectionUtils.isEmpty(zoneDetail.getData())) {
                            json.put("defaultFloor", zoneDetail.getData().get(0).getName());
                        }
                    }

                    deviceImageUpdatePersonResult.setReserveInfo(JSON.toJSONString(json));

                deviceImageUpdatePersonResult.setName(imgStorePerson.getName());
                deviceImageUpdatePersonResult.setMobileNumber(imgStorePerson.getPhone());
                if (imgStorePerson.getCreateTime() != null) deviceImageUpdatePersonResult.setCreateDate(imgStorePerson.getCreateTime().toString());
                List<DeviceImageUpdatePersonResult.FaceData> faceDatas = new ArrayList<>();
                if (StringUtils.isNotBlank(imgStorePerson.getComparePicture())) {
                    DeviceImageUpdatePersonResult.FaceData personFaceData = new DeviceImageUpdatePersonResult.FaceData();
                    personFaceData.setFaceId(imgStorePerson.getImageId());
                    personFaceData.setPictureUrl(fileUrlPrefix + imgStorePerson.getComparePicture());
                    faceDatas.add(personFaceData);
                }
                deviceImageUpdatePersonResult.setFaceData(faceDatas);
                if (StringUtils.isNotBlank(imgStorePerson.getShowPicture())) {
                    DeviceImageUpdatePersonResult.ImageData imageData = new DeviceImageUpdatePersonResult.ImageData();
                    try {
                        imageData.setImageUrl(fileUrlPrefix + imgStorePerson.getShowPicture());
                        if (base64Enable && deviceImageUpdatePersonResult.getStatus() == 1) {
                            imageData.setImageType(0);
                            imageData.setImage(FileUtil.url2base64(imageData.getImageUrl()));
                        }
                        deviceImageUpdatePersonResult.setShowImage(imageData);
                    } catch (Exception e) {
                        logger.warn("{} imageData url2BASE64 error {}", imageData.getImageUrl(), e.getMessage());
                    }
                }
            } else {
                deviceImageUpdatePersonResult.setStatus(0);
            }
            deviceImageUpdatePersonResults.add(deviceImageUpdatePersonResult);
        }
        LansatecPageAble<DeviceImageUpdatePersonResult> resultLansatecPageAble =
                new LansatecPageAble(deviceImageUpdatePersonResults, page, 0L);
        return LansatecResult.success(resultLansatecPageAble);
    }

    /**
     * Looks up the person's joined zone names, returning "" instead of null when the person has
     * none.
     */
    private String getFloorInfo(GroupPersonRefDTO groupPersonRef, Map<String, String> personPassRuleMap) {
        if (personPassRuleMap.containsKey(groupPersonRef.getPersonId())) {
            return personPassRuleMap.get(groupPersonRef.getPersonId());
        }
        return "";
    }

    /**
     * Incremental pull of face features, paged like the person pull. Links whose person row is
     * missing are skipped. A normal link yields an entry only if its feature lookup succeeds, and
     * a deleted link yields its face id with the deleted type and no feature.
     */
    @Override
    public LansatecResult<LansatecPageAble<DeviceImageUpdateFeautreResult>> getDeviceImageUpdateFeatureInfo(DeviceImageUpdateFeatureQuery query,
            LansatecCallContext context) throws ServiceException {
        List<DeviceImageUpdateFeautreResult> deviceImageUpdateFeautreResults = new ArrayList<>();
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setImageStoreId(query.getImageStoreId());
        queryGroupPersonDTO.setLastUpdateTime(query.getLastUpdateTime());
        queryGroupPersonDTO.setSequenceId(String.valueOf(query.getSequenceId()));
        LansatecPageInfo page = new LansatecPageInfo(query.getCurrentPage(), query.getRowsOfPage());
        com.github.pagehelper.page.PageMethod.startPage(query.getCurrentPage(), query.getRowsOfPage());
        PageMethod.orderBy("LAST_UPDATE_TIME ASC,PERSON_ID ASC");
        Page<GroupPersonRef> groupPersonRefs = (Page<GroupPersonRef>) groupPersonRefMapper.query(queryGroupPersonDTO);
        List<GroupPersonRef> personRefsResult = groupPersonRefs.getResult();
        for (GroupPersonRef groupPersonRef : personRefsResult) {
            ImgStorePerson imgStorePerson = imgStorePersonMapper.selectByPrimaryKey(groupPersonRef.getPersonId());
            DeviceImageUpdateFeautreResult deviceImageUpdateFeautreResult = new DeviceImageUpdateFeautreResult();
            if (imgStorePerson == null) {
                continue;
            }
            // For a normal link the type sent is the isDel value, which equals the normal code
            // here; a failed or empty feature query drops the person from the page without an
            // error.
            if (groupPersonRef.getIsDel() != null && DelStatusEnum.NORAML.getCode().shortValue() == groupPersonRef.getIsDel().shortValue()) {
                AgImageFeatureQueryParam queryParam = new AgImageFeatureQueryParam();
                queryParam.setImageId(imgStorePerson.getImageId());
                queryParam.setGroupId(groupPersonRef.getImageStoreId());
                LansatecResult<AgImageFeatureResult> queryResult = agImageFeatureService.query(queryParam);
                if (queryResult.isSuccess() && queryResult.getData() != null) {
                    AgImageFeatureResult agImageFeatureResult = queryResult.getData();
                    deviceImageUpdateFeautreResult.setFaceId(agImageFeatureResult.getImageId());
                    deviceImageUpdateFeautreResult.setType(groupPersonRef.getIsDel().intValue());
                    deviceImageUpdateFeautreResult.setFeature(agImageFeatureResult.getFeature());
                    deviceImageUpdateFeautreResult.setSequenceId(Long.valueOf(groupPersonRef.getPersonId()));
                    deviceImageUpdateFeautreResult.setTimestamp(groupPersonRef.getLastUpdateTime());
                    deviceImageUpdateFeautreResults.add(deviceImageUpdateFeautreResult);
                }
            } else {
                deviceImageUpdateFeautreResult.setFaceId(imgStorePerson.getImageId());
                deviceImageUpdateFeautreResult.setType(DelStatusEnum.DELETED.getCode().intValue());
                deviceImageUpdateFeautreResult.setSequenceId(Long.valueOf(groupPersonRef.getPersonId()));
                deviceImageUpdateFeautreResult.setTimestamp(groupPersonRef.getLastUpdateTime());
                deviceImageUpdateFeautreResults.add(deviceImageUpdateFeautreResult);
            }
        }
        LansatecPageAble<DeviceImageUpdateFeautreResult> resultLansatecPageAble =
                new LansatecPageAble(deviceImageUpdateFeautreResults, page, groupPersonRefs.getTotal());
        return LansatecResult.success(resultLansatecPageAble);
    }

    /**
     * Runs on the named executor only when invoked through the Spring proxy; a call from inside
     * this class runs synchronously. For each reported person, it updates the first existing sync
     * log or, when none exists and the person still links to the store, inserts one under a Redis
     * lock.
     */
    @Async(value = "saveSyncLogExecutor")
    public void saveSyncLog(String deviceId, String groupId, List<UpdatePersonResult.PersonData> personData) {
        if (CollectionUtils.isEmpty(personData)) {
            logger.warn("设备[{}]图库[{}]人员更新数据为空", deviceId, groupId);
            return;
        }

        // One query object is reused across the loop, with only the person id changed on each
        // pass.
        DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
        dto.setDeviceId(deviceId);
        dto.setImageStoreId(groupId);

        List<DevicePersonSyncLog> syncLogs = null;
        // 查询更新信息对应设备同步记录，历史记录更新，新记录生成
        for (UpdatePersonResult.PersonData personInfo : personData) {
            String personId = personInfo.getUserId();
            dto.setPersonId(personId);
            syncLogs = devicePersonSyncLogMapper.query(dto);
            logger.debug("根据设备[{}]图库[{}]人员[{}]查询同步记录:[{}]", deviceId, groupId, personId, JSON.toJSONString(syncLogs));
            // 若存在同步记录，则更新
            if (!CollectionUtils.isEmpty(syncLogs)) {
                DevicePersonSyncLog dbSyncLog = syncLogs.get(0);
                updateSyncLog(dbSyncLog, personInfo);
            } else {// 若不存在，则将更新信息对应的图片实体保存并生成一条持久化的关联记录
                QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
                queryGroupPersonDTO.setImageStoreId(groupId);
                queryGroupPersonDTO.setPersonId(personId);
                // A person reported by the device but no longer linked to the store gets no sync
                // log.
                List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.query(queryGroupPersonDTO);
                // 查询不到人员关联信息，则不处理
                if (CollectionUtils.isEmpty(groupPersonRefList)) {
                    logger.debug("根据图库Id[{}],人员Id[{}]查询不存在图库人员关联记录", groupId, personInfo.getUserId());
                    continue;
                }
                // 生成同步记录可能会并发生产，先加锁，只允许一个同步记录生成，然后再更新
                if (lockSyncLog(deviceId, groupId, personId)) {
                    insertSyncLog(deviceId, groupId, personId, personInfo, groupPersonRefList.get(0));
                    // The key is deleted right after the insert; insertSyncLog catches a failed
                    // log insert, so that failure does not stop this step.
                    unlockSyncLog(deviceId, groupId, personId);
                } else {
                    // 同步睡眠1秒
                    try {
                        Thread.sleep(1000);
                        syncLogs = devicePersonSyncLogMapper.query(dto);
                        if (!CollectionUtils.isEmpty(syncLogs)) {
                            DevicePersonSyncLog dbSyncLog = syncLogs.get(0);
                            updateSyncLog(dbSyncLog, personInfo);
                        }
                    } catch (InterruptedException e) {
                        logger.error("CpOrgDevieKitServiceImpl lock sync log sleep error:{}", e.getMessage());
                        // Restores the interrupt flag; the loop still goes on to the next person.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }

    /**
     * Marks an existing log as pulled: it clears the code and error, copies the device's type into
     * isDel and takes the first face id, or records a no-face message instead. The count is
     * incremented by the mapper's update, so the logged count + 1 is computed from the in-memory
     * value only.
     */
    private void updateSyncLog(DevicePersonSyncLog dbSyncLog, UpdatePersonResult.PersonData personInfo) {
        dbSyncLog.setStatus(SyncStatusEnum.PULL.getValue());
        dbSyncLog.setCode("");
        dbSyncLog.setErrorMessage("");
        dbSyncLog.setLastPullTime(System.currentTimeMillis());
        dbSyncLog.setUpdateInfo("存在同步记录,更新同步状态:设备已拉取");
        dbSyncLog.setIsDel(personInfo.getType());
        if (!CollectionUtils.isEmpty(personInfo.getFaceData())) {
            dbSyncLog.setImageId(personInfo.getFaceData().get(0).getFaceId());
        } else {
            dbSyncLog.setErrorMessage("无识别照,设备无需上报");
        }

        devicePersonSyncLogMapper.updateStatusAndCountInc(dbSyncLog);
        logger.debug("更新同步记录[{}],设备已拉取,count[{}]", dbSyncLog.getId(), dbSyncLog.getCount() + 1);
        logger.debug("更新同步记录[{}],[{}]", dbSyncLog.getId(), dbSyncLog);
    }

    /**
     * Finds or creates the device-person row, then inserts a new sync log with count 1 linked to
     * the group-person link and, if available, the device-person row.
     */
    private void insertSyncLog(String deviceId, String groupId, String personId, UpdatePersonResult.PersonData personInfo,
            GroupPersonRef groupPersonRef) {
        DevicePerson queryDevicePerson = new DevicePerson();
        queryDevicePerson.setDeviceId(deviceId);
        queryDevicePerson.setPersonId(personId);

        List<DevicePerson> dbDevicePersonList = devicePersonMapper.query(queryDevicePerson);

        DevicePerson dbDevicePerson = null;
        // 若设备人员更新数据不存在，则新增
        if (CollectionUtils.isEmpty(dbDevicePersonList)) {
            DevicePerson newDevicePerson = new DevicePerson();
            newDevicePerson.setId(uuidSerial.uuid());
            newDevicePerson.setDeviceId(deviceId);
            newDevicePerson.setPersonId(personId);
            newDevicePerson.setType(personInfo.getType());
            newDevicePerson.setCreateTime(System.currentTimeMillis());
            newDevicePerson.setLastUpdateTime(System.currentTimeMillis());
            int res = devicePersonMapper.insertSelective(newDevicePerson);
            // 插入成功才关联设备人员记录
            if (res > 0) {
                dbDevicePerson = newDevicePerson;
            }
        } else {
            dbDevicePerson = dbDevicePersonList.get(0);
        }

        DevicePersonSyncLog newSyncLog = new DevicePersonSyncLog();
        newSyncLog.setId(uuidSerial.uuid());
        newSyncLog.setDeviceId(deviceId);
        newSyncLog.setImageStoreId(groupId);
        newSyncLog.setPersonId(personId);
        newSyncLog.setGroupPersonRefId(groupPersonRef.getId());
        newSyncLog.setStatus(SyncStatusEnum.PULL.getValue());
        newSyncLog.setCount(1);
        newSyncLog.setCreateTime(System.currentTimeMillis());
        // Copies the link's update time rather than now, so the log records which version of the
        // link the device pulled.
        newSyncLog.setLastUpdateTime(groupPersonRef.getLastUpdateTime());
        newSyncLog.setLastPullTime(System.currentTimeMillis());
        if (!CollectionUtils.isEmpty(personInfo.getFaceData())) {
            newSyncLog.setImageId(personInfo.getFaceData().get(0).getFaceId());
        }
        newSyncLog.setUpdateInfo("生成同步记录,同步状态:设备已拉取");
        newSyncLog.setDevicePersonRefId(null != dbDevicePerson ? dbDevicePerson.getId() : null);
        newSyncLog.setIsDel(personInfo.getType());
        if (CollectionUtils.isEmpty(personInfo.getFaceData())) {
            newSyncLog.setErrorMessage("无识别照,设备无需上报");
        }

        logger.debug("新增同步记录[{}],[{}]", newSyncLog.getId(), newSyncLog);
        try {
            // A failed log insert is only logged and swallowed, so the method still returns
            // normally.
            devicePersonSyncLogMapper.insertSelective(newSyncLog);
        } catch (Exception e) {
            logger.error("新增同步记录失败,报错：{}", e.getMessage());
        }
        logger.debug("新增同步记录[{}],设备已拉取,count[1]", newSyncLog.getId());
    }

    /**
     * Acquires the lock with setIfAbsent; a null or false reply counts as already held. The TTL is
     * applied by a separate call after the key is set, and the synchronized modifier only orders
     * calls on this bean instance.
     */
    private synchronized boolean lockSyncLog(String deviceId, String imageStoreId, String personId) {
        String value = deviceId + "_" + imageStoreId + "_" + personId;
        String key = SYNC_LOG_KEY + value;
        if (!Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, value))) {
            return false;
        }
        redisTemplate.expire(key, syncLogExpireTime, TimeUnit.SECONDS);
        return true;
    }

    /**
     * Deletes the key whenever it exists, whatever its value, and returns whether a key was found.
     */
    private synchronized boolean unlockSyncLog(String deviceId, String imageStoreId, String personId) {
        String value = deviceId + "_" + imageStoreId + "_" + personId;
        String key = SYNC_LOG_KEY + value;
        if (redisTemplate.hasKey(key)) {
            redisTemplate.delete(key);
            return true;
        }
        return false;
    }
}
