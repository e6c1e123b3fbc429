/*
 * Manages image stores on behalf of an organization service. The store record itself lives in the
 * aggregate image store service, while this class keeps each store's association rows (match
 * pattern, store validity, included organizations, labels and persons, excluded labels and
 * persons) in local mappers. add and edit build those rows with addBaseImageStore, check every
 * referenced id against the business, persist the rows, call the aggregate service and then queue
 * a person sync task; delete clears rows and person refs before deleting the aggregate record.
 * page and list first narrow the query with handleQueryParam, which can end it early, then
 * decorate aggregate results with person counts, business and application names and, for list, the
 * decoded associations. Write methods run in one transaction rolled back on any exception, so a
 * failed aggregate call undoes local inserts and deletes.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.account.account.param.GeneralQueryBusinessParam;
import cn.lansatec.client.account.account.result.AcBusinessDTO;
import cn.lansatec.client.account.account.service.AcBusinessService;
import cn.lansatec.client.aggregate.application.param.ApplicationImageStoreQueryParam;
import cn.lansatec.client.aggregate.application.result.ApplicationImageStoreQueryResult;
import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.common.enums.SyncStatusEnum;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.aggregate.group.param.AgImageStoreAddParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreEditParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreKeyParam;
import cn.lansatec.client.aggregate.group.param.AgImageStoreQueryParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.CpImageStoreMatchPatternEnum;
import cn.lansatec.client.organization.service.store.param.AddImageStoreParam;
import cn.lansatec.client.organization.service.store.param.AssociatedParam;
import cn.lansatec.client.organization.service.store.param.BaseImageStoreParam;
import cn.lansatec.client.organization.service.store.param.DelImageStoreParam;
import cn.lansatec.client.organization.service.store.param.DetailImageStoreParam;
import cn.lansatec.client.organization.service.store.param.EditImageStoreParam;
import cn.lansatec.client.organization.service.store.param.QueryImageStoreParam;
import cn.lansatec.client.organization.service.store.result.AssociatedResult;
import cn.lansatec.client.organization.service.store.result.DeviceInfoResult;
import cn.lansatec.client.organization.service.store.result.ImageStoreDetailResult;
import cn.lansatec.client.organization.service.store.result.ImageStoreResult;
import cn.lansatec.client.organization.service.store.result.ImgStorePersonResult;
import cn.lansatec.client.organization.service.store.result.LabelResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.client.organization.service.store.result.PageImageStoreResult;
import cn.lansatec.client.organization.service.store.service.CpImageStoreService;
import cn.lansatec.client.resource.application.param.ApplicationBasicParam;
import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.client.resource.application.service.ApplicationService;
import cn.lansatec.client.resource.common.en.CommonStatusEnum;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.DelGroupPersonDTO;
import cn.lansatec.data.organization.dto.GetsImageStoreAssociatedDTO;
import cn.lansatec.data.organization.dto.ImageStoreCountDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.OrganizationImageStoreQueryDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.IsImageStoreAssociated;
import cn.lansatec.data.organization.entity.OrganizationImageStore;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.IsImageStoreAssociatedMapper;
import cn.lansatec.data.organization.mapper.OrganizationImageStoreMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.JsonUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springside.modules.utils.Collections3;

/**
 * getMessage, getPrimaryId and logger are not declared here and come through
 * AbstractImagStoreService; every ServiceException below takes its message from getMessage with
 * the same code.
 */
@Service
public class CpImageStoreServiceImpl extends AbstractImagStoreService implements CpImageStoreService {

    /**
     * One row per association of a store: the action is 0 for include and 1 for exclude, and the
     * object type is 1 organization, 2 label, 3 person, 4 match pattern or 5 the store itself, as
     * written by addBaseImageStore and read back by the one-argument getAssociated.
     */
    @Autowired
    private IsImageStoreAssociatedMapper isImageStoreAssociatedMapper;

    @Autowired
    private ImgStoreLabelMapper imgStoreLabelMapper;

    @Autowired
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    @Autowired
    private ImgStorePersonMapper personMapper;

    @Autowired
    private GroupPersonRefMapper groupPersonRefMapper;

    @Autowired
    private OrganizationImageStoreMapper organizationImageStoreMapper;

    @Autowired
    private AcBusinessService acBusinessService;

    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private AgImageStoreService agImageStoreService;

    @Autowired
    private ApplicationImageStoreService applicationImageStoreService;

    @Autowired
    private AggDeviceImageStoreService deviceImageStoreService;

    /**
     * Receives a list of store ids with the flag "isAll" after a successful add or edit.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    @Resource
    private CpImageStorePersonManager cpImageStorePersonManager;

    @Resource
    private AtomicDeviceService atomicDeviceService;

    @Resource
    private ApplicationImageStoreService appImageStoreService;

    /**
     * Batch size for person count queries in packageImageStoreResult and packageCpResult, default
     * 2: five store ids split into batches of 2, 2 and 1, giving three mapper calls. It must be at
     * least 1, because Guava Lists.partition rejects a smaller size.
     */
    @Value("${lansatec.imagestore.person.searchSize:2}")
    private int searchSize;

    /**
     * Creates a store: generates its id, fills the aggregate add param, builds and inserts the
     * association rows, then asks the aggregate service to add the store and returns the new id. A
     * validation error in addBaseImageStore throws before anything is written, and a failed
     * aggregate result becomes a ServiceException, so the transaction rolls back the inserted
     * rows.
     */
    @Transactional(rollbackFor = Exception.class)
    @LansatecParamsValidate
    @Override
    public LansatecResult<String> add(AddImageStoreParam param, LansatecCallContext context) throws ServiceException{
        // The id is generated here, so association rows can carry it before the aggregate record
        // exists.
        String imageStoreId = LansatecDateUtils.getUUID();
        AgImageStoreAddParam addParam = new AgImageStoreAddParam();
        addParam.setId(imageStoreId);
        addParam.setName(param.getName());
        addParam.setType(param.getType());
        addParam.setBusinessId(param.getBusinessId());
        addParam.setSourceApplicationId(param.getSourceApplicationId());
        // The raw param business id is copied first and replaced by the caller's company id when
        // blank, so addBaseImageStore always validates against the resolved id.
        if(StringUtils.isBlank(param.getBusinessId())){
            addParam.setBusinessId(context.getCompany().getCompanyId());
        }
        List<IsImageStoreAssociated> imageStoreAssociatedList = addBaseImageStore(param,context,imageStoreId,addParam.getBusinessId());
        // An empty list means no include criteria were given, and the insert is skipped.
        if(imageStoreAssociatedList.size() > 0){
            isImageStoreAssociatedMapper.batchInsert(imageStoreAssociatedList);
        }
        LansatecResult<String> addResult = agImageStoreService.add(addParam,context);
        if(!addResult.isSuccess()){
            throw new ServiceException(addResult.getCode(),addResult.getMessage());
        }
        // Reached only after the aggregate add succeeded; any earlier exception skips queuing the
        // sync task.
        cpImageStorePersonSynManager.addGroupPersonSynTask(Lists.newArrayList(imageStoreId), "isAll");
        return LansatecResult.success(imageStoreId);
    }

    /**
     * Edits the name and associations of an existing store. checkExistAndStatus rejects unknown
     * stores and stores whose status is SYNC_ING before anything is read or written. Rows are
     * rebuilt from the param and replace the stored ones only when checkAssociatedIsChange reports
     * a difference; otherwise the stored rows are kept untouched.
     */
    @Transactional(rollbackFor = Exception.class)
    @LansatecParamsValidate
    @Override
    public LansatecResult<Boolean> edit(EditImageStoreParam param, LansatecCallContext context) throws ServiceException{
        checkExistAndStatus(param.getImageStoreId());
        AgImageStoreEditParam editParam = new AgImageStoreEditParam();
        editParam.setId(param.getImageStoreId());
        editParam.setName(param.getName());
        // The resolved business id is used only for validation in addBaseImageStore; the edit
        // param sent to the aggregate service carries just id, name and, when relations change,
        // status.
        String businessId = param.getBusinessId();
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }
        // Rebuilt rows get new primary ids and timestamps, so the change check compares content
        // fields, not rows.
        List<IsImageStoreAssociated> imageStoreAssociatedList = addBaseImageStore(param,context,param.getImageStoreId(),businessId);
        if (checkAssociatedIsChange(param.getImageStoreId(),imageStoreAssociatedList)){
            // 1 关系无变更 不删除 直接走后续阶段
            // 2 关系有变更 删除图库关系 写入新的关系,状态为待同步
            isImageStoreAssociatedMapper.deleteAllByImageId(param.getImageStoreId());
            // When no includes are given the rebuilt list is empty, so the store is left with no
            // rows at all, including no match pattern or store validity row.
            if(imageStoreAssociatedList.size() > 0){
                isImageStoreAssociatedMapper.batchInsert(imageStoreAssociatedList);
            }
            // Only a changed relation set sets SYNC_WAIT; an unchanged edit leaves status unset in
            // the edit param.
            editParam.setStatus(SyncStatusEnum.SYNC_WAIT.getCode());
        }

        LansatecResult<Boolean> editResult = agImageStoreService.edit(editParam,context);
        if(!editResult.isSuccess()){
            throw new ServiceException(editResult.getCode(),editResult.getMessage());
        }
        // The sync task is queued on every successful edit, whether or not relations changed.
        cpImageStorePersonSynManager.addGroupPersonSynTask(Lists.newArrayList(param.getImageStoreId()), "isAll");
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Returns true when the stored rows differ from the rebuilt ones. Both empty gives false and
     * different counts give true; otherwise each row becomes a key of action, object type, object
     * id, expiry begin, expiry end and cron, and the answer is true when some stored key is
     * missing from the new keys. Example: stored {A,B} and new {A,C} leave {B}, so true; new {B,A}
     * leaves nothing, so false. Ids, creators and timestamps never take part.
     */
    private boolean checkAssociatedIsChange(String imageStoreId, List<IsImageStoreAssociated> associatedListAfterUpdate) {
        GetsImageStoreAssociatedDTO queryDTO = new GetsImageStoreAssociatedDTO();
        queryDTO.setImageStoreId(imageStoreId);
        List<IsImageStoreAssociated> associatedListBeforeUpdate = isImageStoreAssociatedMapper.gets(queryDTO);
        if (CollectionUtils.isEmpty(associatedListBeforeUpdate)&&CollectionUtils.isEmpty(associatedListAfterUpdate)) {
            return false;
        }
        if (associatedListBeforeUpdate.size() != associatedListAfterUpdate.size()) {
            return true;
        }
        // 修改前的图库关系字符串
        Set<String> associatedStrBeforeUpdate = new HashSet<>(associatedListBeforeUpdate.size());
        for (IsImageStoreAssociated associateBefore : associatedListBeforeUpdate){
            // Match pattern rows are built with a null action, so it is turned into an empty
            // string rather than the text null before concatenation.
            String action = associateBefore.getAssociatedAction() != null ? associateBefore.getAssociatedAction()+"" : "";
            associatedStrBeforeUpdate.add(action
                    + associateBefore.getAssociatedObjectIdType()
                    + associateBefore.getAssociatedObjectId()
                    + associateBefore.getExpiryBeginDate()
                    + associateBefore.getExpiryEndDate()
                    + associateBefore.getValidDateCron());
        }
        // 修改后的图库关系字符串
        Set<String> associatedStrAfterUpdate = new HashSet<>(associatedListAfterUpdate.size());
        for (IsImageStoreAssociated associateBeforeAfter : associatedListAfterUpdate){
            // Builds the keys for the rebuilt rows the same way, so equal content yields equal
            // strings.
            String action = associateBeforeAfter.getAssociatedAction() != null ? associateBeforeAfter.getAssociatedAction()+"" : "";
            associatedStrAfterUpdate.add(action
                    + associateBeforeAfter.getAssociatedObjectIdType()
                    + associateBeforeAfter.getAssociatedObjectId()
                    + associateBeforeAfter.getExpiryBeginDate()
                    + associateBeforeAfter.getExpiryEndDate()
                    + associateBeforeAfter.getValidDateCron());
        }

        // removeAll changes the before set in place; only what remains decides the result.
        associatedStrBeforeUpdate.removeAll(associatedStrAfterUpdate);
        return !CollectionUtils.isEmpty(associatedStrBeforeUpdate);
    }

    /**
     * Deletes a store after two guards: no application may still reference it, and it must exist
     * and not be syncing. It then removes all association rows, logically deletes its person refs
     * stamped with the caller and the current time, and finally deletes the aggregate record; a
     * failure there throws, so the transaction restores the local rows.
     */
    @Transactional(rollbackFor = Exception.class)
    @LansatecParamsValidate
    @Override
    public LansatecResult<Boolean> delete(DelImageStoreParam param, LansatecCallContext context) throws ServiceException{
        // The application check runs first, so a store still referenced by an application fails
        // with 53013545 even when the existence check would also fail.
        checkAppRefByImageStoreIdForDelete(param.getId(),context);
        checkExistAndStatus(param.getId());
        QueryGroupPersonDTO queryDTO = new QueryGroupPersonDTO();
        queryDTO.setImageStoreId(param.getId());
        queryDTO.setIsDel(DelStatusEnum.NORAML.getCode().shortValue());
        groupPersonRefMapper.query(queryDTO);

        // 删除图库的关联关系
        isImageStoreAssociatedMapper.deleteAllByImageId(param.getId());

        DelGroupPersonDTO delGroupPersonDTO = new DelGroupPersonDTO();
        delGroupPersonDTO.setImageStoreId(param.getId());
        delGroupPersonDTO.setLastUpdateTime(System.currentTimeMillis());
        delGroupPersonDTO.setLastUpdateUserId(context.getUser().getCaller());
        groupPersonRefMapper.logicDeleteByParam(delGroupPersonDTO);
        // The delete param is copied by property names onto the aggregate key param.
        LansatecResult<Boolean> delete = agImageStoreService.delete(BeanCopyUtils.copyProperties(param, AgImageStoreKeyParam.class), context);
        if(!delete.isSuccess()){
            throw new ServiceException(delete.getCode(),delete.getMessage());
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Propagates the code of a failed application-store query, and throws 53013545 when the query
     * returns any row for this store.
     */
    private void checkAppRefByImageStoreIdForDelete(String imageStoreId, LansatecCallContext context) throws ServiceException {
        ApplicationImageStoreQueryParam queryParam = new ApplicationImageStoreQueryParam();
        queryParam.setImageStoreId(imageStoreId);
        LansatecResult<List<ApplicationImageStoreQueryResult>> queryResult = applicationImageStoreService.query(queryParam,context);
        if(!queryResult.isSuccess()){
            throw new ServiceException(queryResult.getCode(),queryResult.getMessage());
        }
        if(!CollectionUtils.isEmpty(queryResult.getData())){
            throw new ServiceException("53013545",getMessage("53013545"));
        }
    }


    /**
     * Pages stores. When handleQueryParam says nothing can match, it returns an empty page with
     * the requested page number and size and zero rows, without calling the aggregate service. A
     * failed aggregate page is returned as a fail result instead of thrown, and null page data
     * also gives an empty page. Rows are decorated by packageCpResult, which adds names and person
     * counts but no associations.
     */
    @Override
    public LansatecResult<LansatecPageAble<PageImageStoreResult>> page(QueryImageStoreParam queryImageStoreParam, LansatecCallContext context) throws ServiceException{
        boolean isEnd = handleQueryParam(queryImageStoreParam);
        if (isEnd){
            return LansatecResult.success(new LansatecPageAble(new ArrayList<>(),new LansatecPageInfo(queryImageStoreParam.getCurrentPage(),queryImageStoreParam.getRowsOfPage()),0L));
        }
        // The copy happens after handleQueryParam, so the narrowed ids reach the aggregate query.
        AgImageStoreQueryParam queryParam = BeanCopyUtils.copyProperties(queryImageStoreParam, AgImageStoreQueryParam.class);
        if(StringUtils.isBlank(queryParam.getBusinessId())){
            queryParam.setBusinessId(context.getCompany().getCompanyId());
        }
        LansatecResult<LansatecPageAble<AgImageStoreResult>> agPageResult = agImageStoreService.page(queryParam);
        if(!agPageResult.isSuccess()){
            return LansatecResult.fail(agPageResult.getCode(),agPageResult.getMessage());
        }
        if(agPageResult.getData() == null){
            return LansatecResult.success(new LansatecPageAble(new ArrayList<>(),new LansatecPageInfo(queryParam.getCurrentPage(),queryParam.getRowsOfPage()),0L));
        }
        // The resolved business id selects which enabled applications supply source application
        // names.
        List<PageImageStoreResult> resultList = packageCpResult(agPageResult.getData().getDatas(),queryParam.getBusinessId());
        // Page number, size and total come from the aggregate page, not from the request.
        return LansatecResult.success(new LansatecPageAble(resultList,new LansatecPageInfo(agPageResult.getData().getCurrentPage(),agPageResult.getData().getPageSize()),agPageResult.getData().getTotalRows()));
    }

    /**
     * Same narrowing as page, but unpaged, and every row also gets its association breakdown
     * through packageImageStoreResult.
     */
    @Override
    public LansatecResult<List<ImageStoreResult>> list(QueryImageStoreParam queryImageStoreParam, LansatecCallContext lansatecContext) throws ServiceException {
        List<ImageStoreResult> resultList = new ArrayList<>();
        boolean isEnd = handleQueryParam(queryImageStoreParam);
        if (isEnd){
            return LansatecResult.success(resultList);
        }
        AgImageStoreQueryParam queryParam = BeanCopyUtils.copyProperties(queryImageStoreParam, AgImageStoreQueryParam.class);
        if(StringUtils.isBlank(queryParam.getBusinessId())){
            queryParam.setBusinessId(lansatecContext.getCompany().getCompanyId());
        }
        LansatecResult<List<AgImageStoreResult>> agQueryResult = agImageStoreService.query(queryParam);
        if(!agQueryResult.isSuccess()){
            return LansatecResult.fail(agQueryResult.getCode(),agQueryResult.getMessage());
        }
        // With label ids present, the aggregate rows are filtered again to stores that have a type
        // 2 row for any of those labels; the query DTO sets no action.
        if(!CollectionUtils.isEmpty(queryImageStoreParam.getLabelIds())) {
            GetsImageStoreAssociatedDTO get = new GetsImageStoreAssociatedDTO();
            get.setAssociatedObjectIds(queryImageStoreParam.getLabelIds());
            get.setAssociatedObjectIdType(2);
            List<IsImageStoreAssociated> associateds = isImageStoreAssociatedMapper.gets(get);
            if(CollectionUtils.isEmpty(associateds)) {
                return LansatecResult.success(resultList);
            }
            // Collections3.extractToList reads the imageStoreId property of each row by
            // reflection.
            List<String> imageStoreIds = Collections3.extractToList(associateds, "imageStoreId");
            List<AgImageStoreResult> collect = agQueryResult.getData().stream().filter(a -> imageStoreIds.contains(a.getId())).collect(Collectors.toList());
            agQueryResult.setData(collect);
        }
        resultList = packageImageStoreResult(agQueryResult.getData(),queryParam.getBusinessId());
        return LansatecResult.success(resultList);
    }

    /**
     * Builds the full detail of one store: the aggregate record, its person count, business and
     * source application names, association breakdown, linked devices and application names. An
     * unknown id returns fail 53013502. A name lookup that throws turns into a fail result, while
     * failed device or application queries are only logged and leave those fields unset.
     */
    @LansatecParamsValidate
    @Override
    public LansatecResult<ImageStoreDetailResult> detail(DetailImageStoreParam param, LansatecCallContext context) {
        AgImageStoreQueryParam queryParam = new AgImageStoreQueryParam();
        queryParam.setId(param.getId());
        LansatecResult<List<AgImageStoreResult>> queryResult = agImageStoreService.query(queryParam);
        if(!queryResult.isSuccess()){
            return LansatecResult.fail(queryResult.getCode(),queryResult.getMessage());
        }
        if(CollectionUtils.isEmpty(queryResult.getData())){
            return LansatecResult.fail("53013502",getMessage("53013502"));
        }
        // Only the first row of the id query is used.
        AgImageStoreResult agImageStoreResult = queryResult.getData().get(0);
        ImageStoreDetailResult result = BeanCopyUtils.copyProperties(agImageStoreResult, ImageStoreDetailResult.class);
        //图库下人像数
        result.setPersonNum(getPersonNum(agImageStoreResult.getId()));

        // A business id with no matching business yields a null name, not a failure.
        try{
            result.setBusinessName(getBusinessName(result.getBusinessId()));
        }catch (ServiceException e){
            logger.error("查询企业名称错误e:{}",e.getMessage());
            return LansatecResult.fail(e.getCode(),e.getMessage());
        }
        try{
            result.setSourceApplicationName(getSourceApplicationName(result.getSourceApplicationId()));
        }catch (ServiceException e){
            logger.error("查询来源应用名称错误e:{}",e.getMessage());
            return LansatecResult.fail(e.getCode(),e.getMessage());
        }
        // 关联关系
        getAssociated(result);
        DeviceImageStoreQueryParam deviceParam = new DeviceImageStoreQueryParam();
        deviceParam.setImageStoreId(param.getId());
        LansatecResult<List<DeviceImageStoreQueryResult>> deviceResult = deviceImageStoreService.query(deviceParam,context);
        // getDeviceList also returns an empty or partial list instead of throwing, so device
        // problems never fail the detail call.
        if(deviceResult.isSuccess()){
            result.setDevices(getDeviceList(deviceResult.getData(),context));
        }else{
            logger.error("图库详情关联设备名称获取失败，result:[{}]", JSONObject.toJSONString(deviceResult));
        }

        ApplicationImageStoreQueryParam appParam = new ApplicationImageStoreQueryParam();
        appParam.setImageStoreId(param.getId());
        LansatecResult<List<ApplicationImageStoreQueryResult>> appResult = applicationImageStoreService.query(appParam,context);
        if(appResult.isSuccess()){
            // Application names are read by reflection from the applicationName property of each
            // row.
            result.setApplicationNames(Collections3.extractToList(appResult.getData(),"applicationName"));
        }else{
            logger.error("图库详情关联应用名称获取失败，result:[{}]", JSONObject.toJSONString(appResult));
        }
        return LansatecResult.success(result);
    }

    /**
     * Maps device-store rows to device info, with one list call for all device ids scoped to the
     * caller's company to fetch device codes. A failed lookup, or a device missing from it, leaves
     * that code null. Any exception is logged and the list built so far is returned.
     */
    private List<DeviceInfoResult> getDeviceList(List<DeviceImageStoreQueryResult> resultList, LansatecCallContext context) {
        List<DeviceInfoResult> list = Lists.newArrayListWithCapacity(resultList.size());
        try{
            List<String> deviceIds = resultList.stream().map(DeviceImageStoreQueryResult::getDeviceId).collect(Collectors.toList());
            CoreDeviceQueryParam param = new CoreDeviceQueryParam();
            param.setIds(deviceIds);
            param.setBusinessId(context.getCompany().getCompanyId());
            LansatecResult<List<AtomicDeviceGetResult>> deviceResult = atomicDeviceService.list(param,context);
            Map<String,String> deviceMap = new HashMap<>();
            if(deviceResult.isSuccess()){
                // Collectors.toMap throws on a repeated id or a null code; the catch then returns
                // the list, still empty at this point.
                deviceMap = deviceResult.getData().stream().collect(Collectors.toMap(device -> device.getId(),device-> device.getDeviceCode()));
            }
            for(DeviceImageStoreQueryResult result : resultList){
                DeviceInfoResult dr = new DeviceInfoResult();
                dr.setDeviceId(result.getDeviceId());
                // A device absent from the lookup map gets a null code but keeps its id, name and
                // identify type.
                dr.setDeviceCode(deviceMap.get(result.getDeviceId()));
                dr.setDeviceName(result.getDeviceName());
                dr.setIdentifyType(result.getIdentifyType());
                list.add(dr);
            }
        }catch (Exception e){
            logger.error("exception:{}",e.getMessage());
        }
        return list;
    }

    /**
     * Builds one association row with a fresh primary id and the same time and user for create and
     * update stamps; expiry fields and cron stay unset.
     */
    private IsImageStoreAssociated getAssociated(String objectId,long time,String userId,String imageStoreId,Integer action,Integer objectType){
        IsImageStoreAssociated associated = new IsImageStoreAssociated();
        associated.setId(getPrimaryId());
        associated.setAssociatedAction(action);
        associated.setAssociatedObjectId(objectId);
        associated.setAssociatedObjectIdType(objectType);
        associated.setCreateTime(time);
        associated.setCreateUserId(userId);
        associated.setImageStoreId(imageStoreId);
        associated.setLastUpdateTime(time);
        associated.setLastUpdateUserId(userId);
        return associated;
    }

    /**
     * Variant for params that carry validity: copies both expiry dates and stores the cron list as
     * a JSON string.
     */
    private IsImageStoreAssociated getAssociated(AssociatedParam associatedParam ,long time,String userId,String imageStoreId,Integer action,Integer objectType){
        IsImageStoreAssociated associated = getAssociated(associatedParam.getObjectId(),time,userId,imageStoreId,action,objectType);
        associated.setExpiryBeginDate(associatedParam.getExpiryBeginDate());
        associated.setExpiryEndDate(associatedParam.getExpiryEndDate());
        // Reset first so a null or empty cron list is stored as null instead of an empty JSON
        // array.
        associated.setValidDateCron(null);
        if(!CollectionUtils.isEmpty(associatedParam.getValidDateCron())){
            associated.setValidDateCron(JSON.toJSONString(associatedParam.getValidDateCron()));
        }
        return associated;
    }

    /**
     * Turns the include and exclude criteria of an add or edit into association rows and checks
     * every referenced id against the business. If rows are built, the list starts with a match
     * pattern row (type 4, null action) and a store validity row (type 5, action 0). Included
     * organizations, labels and persons follow, then excluded labels and persons with action 1.
     * Each group throws its own error code when the mapper returns a different count than was
     * requested.
     */
    private List<IsImageStoreAssociated> addBaseImageStore(BaseImageStoreParam param,LansatecCallContext context,String imageStoreId,String businessId) throws ServiceException {
        long time = System.currentTimeMillis();
        List<String> includePersonIds;
        if(CollectionUtils.isEmpty(param.getIncludePersons())){
            includePersonIds = new ArrayList<>();
        }else{
            includePersonIds = param.getIncludePersons().stream().map(AssociatedParam::getObjectId).collect(Collectors.toList());
        }
        // Excludes alone produce nothing: with no includes the method returns before any exclude
        // list is read or checked.
        if(CollectionUtils.isEmpty(param.getIncludeOrganizations()) &&
                CollectionUtils.isEmpty(param.getIncludeLabels()) &&
                CollectionUtils.isEmpty(includePersonIds)){
            return new ArrayList<>();
        }
        List<IsImageStoreAssociated> imageStoreAssociatedList = new ArrayList<>();
        // A code that getByCode does not resolve falls back to MERGE, so every non-empty result
        // carries a pattern row.
        if(CpImageStoreMatchPatternEnum.getByCode(param.getMatchPattern()) != null){
            imageStoreAssociatedList.add(getAssociated(param.getMatchPattern(),time,context.getUser().getCaller(),imageStoreId,null,4));
        }else{
            imageStoreAssociatedList.add(getAssociated(CpImageStoreMatchPatternEnum.MERGE.getCode(),time,context.getUser().getCaller(),imageStoreId,null,4));
        }

        AssociatedParam imageStoreAssociatedParam = new AssociatedParam();
        imageStoreAssociatedParam.setObjectId(imageStoreId);
        imageStoreAssociatedParam.setExpiryBeginDate(param.getExpiryBeginDate());
        imageStoreAssociatedParam.setExpiryEndDate(param.getExpiryEndDate());
        imageStoreAssociatedParam.setValidDateCron(param.getValidDateCron());
        // Store-level validity is kept as its own row whose object id is the store id itself.
        imageStoreAssociatedList.add(getAssociated(imageStoreAssociatedParam,time,context.getUser().getCaller(),imageStoreId,0,5));
        if(!CollectionUtils.isEmpty(param.getIncludeOrganizations())){
            // Example: two organization ids of which only one exists for the business give a
            // result of size 1, not 2, and throw 53013513.
            if(imgStoreOrganizationMapper.getOrgByIds(param.getIncludeOrganizations(),businessId).size() != param.getIncludeOrganizations().size()){
                throw new ServiceException("53013513",getMessage("53013513"));
            }
            for(String objectId : param.getIncludeOrganizations()){
                imageStoreAssociatedList.add(getAssociated(objectId,time,context.getUser().getCaller(),imageStoreId,0,1));
            }
        }
        if(!CollectionUtils.isEmpty(param.getIncludeLabels())){
            // Same count check for included labels, scoped to the business, failing with 53013514.
            if(imgStoreLabelMapper.getLabelByIds(param.getIncludeLabels(),businessId).size()!=param.getIncludeLabels().size()){
                throw new ServiceException("53013514",getMessage("53013514"));
            }
            for(String objectId : param.getIncludeLabels()){
                imageStoreAssociatedList.add(getAssociated(objectId,time,context.getUser().getCaller(),imageStoreId,0,2));
            }
        }

        if(!CollectionUtils.isEmpty(includePersonIds)){
            ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
            dto.setIds(includePersonIds);
            dto.setBusinessId(businessId);
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            // Only non-deleted persons of the business count, so a deleted person id fails with
            // 53013515.
            if(personMapper.gets(dto).size()!=includePersonIds.size()){
                throw new ServiceException("53013515",getMessage("53013515"));
            }
            for(AssociatedParam associatedParam : param.getIncludePersons()){
                // Unless getNullDateIsLongTerm is true, a person missing either expiry date takes
                // the store's begin, end and cron, replacing any cron of its own. This changes the
                // caller's AssociatedParam objects in place.
                if (!param.getNullDateIsLongTerm() && (null == associatedParam.getExpiryBeginDate() || null == associatedParam.getExpiryEndDate())) {
                    associatedParam.setExpiryBeginDate(imageStoreAssociatedParam.getExpiryBeginDate());
                    associatedParam.setExpiryEndDate(imageStoreAssociatedParam.getExpiryEndDate());
                    associatedParam.setValidDateCron(imageStoreAssociatedParam.getValidDateCron());
                }
                imageStoreAssociatedList.add(getAssociated(associatedParam,time,context.getUser().getCaller(),imageStoreId,0,3));
            }
        }
        if(!CollectionUtils.isEmpty(param.getExcludeLabels())){
            // Excluded labels go through the same business-scoped count check, failing with
            // 53013516.
            if(imgStoreLabelMapper.getLabelByIds(param.getExcludeLabels(),businessId).size()!=param.getExcludeLabels().size()){
                throw new ServiceException("53013516",getMessage("53013516"));
            }
            for(String objectId : param.getExcludeLabels()){
                imageStoreAssociatedList.add(getAssociated(objectId,time,context.getUser().getCaller(),imageStoreId,1,2));
            }
        }
        if(!CollectionUtils.isEmpty(param.getExcludePersons())){
            ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
            dto.setIds(param.getExcludePersons());
            dto.setBusinessId(businessId);
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            // Excluded persons must also be non-deleted persons of the business, or 53013517 is
            // thrown.
            if(personMapper.gets(dto).size()!=param.getExcludePersons().size()){
                throw new ServiceException("53013517",getMessage("53013517"));
            }
            for(String objectId : param.getExcludePersons()){
                imageStoreAssociatedList.add(getAssociated(objectId,time,context.getUser().getCaller(),imageStoreId,1,3));
            }
        }
        return imageStoreAssociatedList;
    }

    /**
     * Looks up one business by id and returns the first row's name, or null when no row comes
     * back. A null result object throws 53013535 and a failed result throws with its own code.
     */
    private String getBusinessName(String businessId) throws ServiceException{
        GeneralQueryBusinessParam generalQueryBusinessParam = new GeneralQueryBusinessParam();
        generalQueryBusinessParam.setId(businessId);
        LansatecResult<List<AcBusinessDTO>> lansatecResult = acBusinessService.generalQuery(generalQueryBusinessParam);
        if(lansatecResult == null){
            throw new ServiceException("53013535",getMessage("53013535"));
        }
        if(!lansatecResult.isSuccess()){
            throw new ServiceException(lansatecResult.getCode(),lansatecResult.getMessage());
        }
        if(lansatecResult.getData() != null && lansatecResult.getData().size()>0) {
            return lansatecResult.getData().get(0).getName();
        }
        return null;
    }

    private String getSourceApplicationName(String sourceApplicationId) throws ServiceException{
        // Returns null without a remote call for an empty id; otherwise it returns the first
        // matching application's name, and a null result object throws 53013547.
        if(StringUtils.isEmpty(sourceApplicationId)){
            return null;
        }
        ApplicationBasicParam applicationBasicParam = new ApplicationBasicParam();
        applicationBasicParam.setIds(Arrays.asList(sourceApplicationId));
        LansatecResult<List<ApplicationResult>> lansatecResult = applicationService.gets(applicationBasicParam);
        if(lansatecResult == null){
            throw new ServiceException("53013547",getMessage("53013547"));
        }
        if(!lansatecResult.isSuccess()){
            throw new ServiceException(lansatecResult.getCode(),lansatecResult.getMessage());
        }
        if(lansatecResult.getData() != null && lansatecResult.getData().size()>0) {
            return lansatecResult.getData().get(0).getName();
        }
        return null;
    }

    /**
     * Guard for edit and delete: throws when the aggregate query fails, when no store has the id
     * (53013502), and when the first match's status equals SYNC_ING (53013512), so a store being
     * synced cannot be changed.
     */
    private void checkExistAndStatus(String iamgeStoreId) throws ServiceException {
        AgImageStoreQueryParam queryParam = new AgImageStoreQueryParam();
        queryParam.setId(iamgeStoreId);
        LansatecResult<List<AgImageStoreResult>> query = agImageStoreService.query(queryParam);
        if(!query.isSuccess()){
            throw new ServiceException(query.getCode(),query.getMessage());
        }
        if(CollectionUtils.isEmpty(query.getData())){
            throw new ServiceException("53013502",getMessage("53013502"));
        }
        if(SyncStatusEnum.SYNC_ING.getCode().equals(query.getData().get(0).getStatus())){
            throw new ServiceException("53013512",getMessage("53013512"));
        }
    }

    private Map<String,String> getBusinessNameMap() throws ServiceException{
        // An empty query param loads every business the service returns, so all rows are named
        // with one call instead of one call per row.
        LansatecResult<List<AcBusinessDTO>> listLansatecResult = acBusinessService.generalQuery(new GeneralQueryBusinessParam());
        if(!listLansatecResult.isSuccess()){
            throw new ServiceException(listLansatecResult.getCode(),listLansatecResult.getMessage());
        }
        if(CollectionUtils.isEmpty(listLansatecResult.getData())){
            return new HashMap<>();
        }
        return Collections3.extractToMap(listLansatecResult.getData(),"id","name");
    }

    private Map<String,String> getSourceApplicationNameMap(String businessId) throws ServiceException{
        ApplicationQueryParam param = new ApplicationQueryParam();
        param.setBusinessId(businessId);
        // Only enabled applications of the given business are mapped, so a store whose source
        // application is disabled or belongs to another business gets a null name.
        param.setStatus(CommonStatusEnum.ENABLE.getCode());
        LansatecResult<List<ApplicationResult>> listLansatecResult = applicationService.query(param);
        if(!listLansatecResult.isSuccess()){
            throw new ServiceException(listLansatecResult.getCode(),listLansatecResult.getMessage());
        }
        if(CollectionUtils.isEmpty(listLansatecResult.getData())){
            return new HashMap<>();
        }
        return Collections3.extractToMap(listLansatecResult.getData(),"id","name");
    }

    /**
     * Turns the stored association rows of a store back into the result's fields. Organizations
     * and labels are resolved within the store's business, and persons by id among non-deleted
     * persons. Each empty group is set to an empty list rather than left null.
     */
    private void getAssociated(ImageStoreDetailResult result){
        GetsImageStoreAssociatedDTO get = new GetsImageStoreAssociatedDTO();
        get.setImageStoreId(result.getId());
        List<IsImageStoreAssociated> associateds = isImageStoreAssociatedMapper.gets(get);
        String matchPattern = null;
        List<String> includeLabelIds = new ArrayList<>();
        List<String> includeOrganizationIds = new ArrayList<>();
        List<String> includePersonIds = new ArrayList<>();
        Map<String,AssociatedResult> includePersonMap = new HashMap<>();

        List<String> excludeLabelIds = new ArrayList<>();
        List<String> excludePersonIds = new ArrayList<>();
        String businessId = result.getBusinessId();
        // The pattern check comes first in each iteration because pattern rows have a null action,
        // and the intValue call on the action would not accept it.
        for (IsImageStoreAssociated associated : associateds){
            //匹配模式
            if(4 == associated.getAssociatedObjectIdType().intValue()){
                matchPattern = associated.getAssociatedObjectId();
                continue;
            }
            // For action 0, types 1, 2 and 3 collect included ids and type 5 copies store
            // validity; for action 1 only types 2 and 3 are read, and other combinations are
            // ignored.
            if(0 == associated.getAssociatedAction().intValue()){
                if(1 == associated.getAssociatedObjectIdType().intValue()){
                    //组织
                    includeOrganizationIds.add(associated.getAssociatedObjectId());
                }else if(2 == associated.getAssociatedObjectIdType().intValue()){
                    //标签
                    includeLabelIds.add(associated.getAssociatedObjectId());
                }else if(3 == associated.getAssociatedObjectIdType().intValue()){
                    //用户
                    includePersonIds.add(associated.getAssociatedObjectId());
                    AssociatedResult associatedResult = new AssociatedResult();
                    BeanCopyUtils.copyProperties(associated,associatedResult);
                    associatedResult.setObjectId(associated.getAssociatedObjectId());
                    // Each person's own validity is kept by person id, so it can be merged onto
                    // the person record below.
                    includePersonMap.put(associated.getAssociatedObjectId(),associatedResult);
                }else if(5 == associated.getAssociatedObjectIdType().intValue()){
                    //图库
                    result.setExpiryBeginDate(associated.getExpiryBeginDate());
                    result.setExpiryEndDate(associated.getExpiryEndDate());
                    // The cron stored as JSON text is decoded back into a string list.
                    result.setValidDateCron(JsonUtils.toStrList(associated.getValidDateCron()));
                }
            }else if(1 == associated.getAssociatedAction().intValue()){
                if(2 == associated.getAssociatedObjectIdType().intValue()){
                    //标签
                    excludeLabelIds.add(associated.getAssociatedObjectId());
                }else if(3 == associated.getAssociatedObjectIdType().intValue()){
                    //用户
                    excludePersonIds.add(associated.getAssociatedObjectId());
                }
            }
        }
        // Stays null when the store has no pattern row.
        result.setMatchPattern(matchPattern);
        if(!CollectionUtils.isEmpty(includeLabelIds)){
            result.setIncludeLabels(BeanCopyUtils.copy(imgStoreLabelMapper.getLabelByIds(includeLabelIds,businessId),LabelResult.class));
        }else{
            result.setIncludeLabels(new ArrayList<>());
        }
        if(!CollectionUtils.isEmpty(includeOrganizationIds)){
            result.setIncludeOrganizations(BeanCopyUtils.copy(imgStoreOrganizationMapper.getOrgByIds(includeOrganizationIds,businessId),OrganizationResult.class));
        }else{
            result.setIncludeOrganizations(new ArrayList<>());
        }

        ImgStorePersonQueryDto getDTO = new ImgStorePersonQueryDto();
        if(!CollectionUtils.isEmpty(includePersonIds)){
            getDTO.setIds(includePersonIds);
            getDTO.setIsDel(DelStatusEnum.NORAML.getCode());
            // Only non-deleted persons come back, so an included person deleted since is dropped
            // from the result.
            List<ImgStorePerson> personList = personMapper.gets(getDTO);
            List<ImgStorePersonResult> includePersons = new ArrayList<>();
            personList.forEach(imgStorePerson -> {
                ImgStorePersonResult imgStorePersonResult = new ImgStorePersonResult();
                BeanCopyUtils.copyProperties(imgStorePerson,imgStorePersonResult);
                AssociatedResult associatedResult = includePersonMap.get(imgStorePerson.getId());
                // Association fields are copied after the person fields, and the cron is then
                // replaced by the list decoded from its JSON string.
                BeanCopyUtils.copyProperties(associatedResult,imgStorePersonResult);
                imgStorePersonResult.setValidDateCron(JsonUtils.toStrList(associatedResult.getValidDateCron()));
                includePersons.add(imgStorePersonResult);
            });
            result.setIncludePersons(includePersons);
        }else {
            result.setIncludePersons(new ArrayList<>());
        }
        if(!CollectionUtils.isEmpty(excludeLabelIds)) {
            result.setExcludeLabels(BeanCopyUtils.copy(imgStoreLabelMapper.getLabelByIds(excludeLabelIds, businessId), LabelResult.class));
        }else {
            result.setExcludeLabels(new ArrayList<>());
        }
        if(!CollectionUtils.isEmpty(excludePersonIds)){
            // getDTO is reused: setIds replaces the included ids, so this lookup sees only
            // excluded ids.
            getDTO.setIds(excludePersonIds);
            getDTO.setIsDel(DelStatusEnum.NORAML.getCode());
            result.setExcludePersons(BeanCopyUtils.copy(personMapper.gets(getDTO),ImgStorePersonResult.class));
        }else{
            result.setExcludePersons(new ArrayList<>());
        }
    }

    /**
     * Narrows a query by organization, person and label filters, in that order, and returns true
     * when nothing can match, so callers answer empty without the aggregate call. Each stage finds
     * candidate store ids, then checks them against a single requested id or intersects them with
     * the ids so far, and writes the result back as the query's ids. Filters therefore combine
     * with AND.
     */
    private boolean handleQueryParam(QueryImageStoreParam queryParam){
        if(StringUtils.isNotBlank(queryParam.getOrgId()) || !CollectionUtils.isEmpty(queryParam.getOrgIds())){
            // Organization matches come from two sources, the organization-store rows and type 1
            // association rows for the given org ids, and their store ids are concatenated,
            // repeats included.
            List<OrganizationImageStore> orgImageStoreList = organizationImageStoreMapper.query(BeanCopyUtils.copyProperties(queryParam,OrganizationImageStoreQueryDTO.class));

            GetsImageStoreAssociatedDTO orgParam = new GetsImageStoreAssociatedDTO();
            orgParam.setAssociatedObjectIdType(1);
            List<String> orgIds = new ArrayList<>(500);
            if(StringUtils.isNotBlank(queryParam.getOrgId())){
                orgIds.add(queryParam.getOrgId());
            }
            if(!CollectionUtils.isEmpty(queryParam.getOrgIds())){
                orgIds.addAll(queryParam.getOrgIds());
            }
            orgParam.setAssociatedObjectIds(orgIds);
            List<IsImageStoreAssociated> orgResultList = isImageStoreAssociatedMapper.gets(orgParam);
            // The query ends only when both sources are empty.
            if(CollectionUtils.isEmpty(orgImageStoreList) && CollectionUtils.isEmpty(orgResultList)){
                return true;
            }
            List<String> imageStoreIds = Collections3.extractToList(orgImageStoreList,"imageStoreId");
            imageStoreIds.addAll(Collections3.extractToList(orgResultList,"imageStoreId"));
            if(StringUtils.isNotBlank(queryParam.getId())){
                // With a single id the candidates are only checked for it, not cut down; the id
                // filter itself stays on the query.
                if(!imageStoreIds.contains(queryParam.getId())){
                    return true;
                }
            }else if(!CollectionUtils.isEmpty(queryParam.getIds())){
                // Example: candidates [a,b,c] and requested ids [b,d] give [b]; requested [d]
                // gives an empty list, which ends the query below.
                imageStoreIds.retainAll(queryParam.getIds());
            }
            if(CollectionUtils.isEmpty(imageStoreIds)){
                return true;
            }
            // Writing the ids back makes the later stages intersect with this stage's result.
            queryParam.setIds(imageStoreIds);
        }

        if(!CollectionUtils.isEmpty(queryParam.getPersonIds())){
            // Built from the query as already narrowed by the organization stage, plus a
            // non-deleted filter.
            QueryGroupPersonDTO queryGroupPersonDTO = BeanCopyUtils.copyProperties(queryParam,QueryGroupPersonDTO.class);
            queryGroupPersonDTO.setIsDel(DelStatusEnum.NORAML.getCode());
            List<GroupPersonRef> queryResult = groupPersonRefMapper.query(queryGroupPersonDTO);
            if(CollectionUtils.isEmpty(queryResult)){
                return true;
            }
            List<String> imageStoreIds = Collections3.extractToList(queryResult,"imageStoreId");
            if(StringUtils.isNotBlank(queryParam.getId())){
                if(!imageStoreIds.contains(queryParam.getId())){
                    return true;
                }
            }else if(!CollectionUtils.isEmpty(queryParam.getIds())){
                imageStoreIds.retainAll(queryParam.getIds());
            }
            if(CollectionUtils.isEmpty(imageStoreIds)){
                return true;
            }
            queryParam.setIds(imageStoreIds);
        }

        if(!CollectionUtils.isEmpty(queryParam.getLabelIds())){
            GetsImageStoreAssociatedDTO labelParam = new GetsImageStoreAssociatedDTO();
            labelParam.setAssociatedObjectIdType(2);
            labelParam.setAssociatedObjectIds(queryParam.getLabelIds());
            // Label matches use type 2 rows for the given labels; no action is set on the query
            // DTO.
            List<IsImageStoreAssociated> labelResultList = isImageStoreAssociatedMapper.gets(labelParam);
            if(CollectionUtils.isEmpty(labelResultList)){
                return true;
            }
            List<String> imageStoreIds = Collections3.extractToList(labelResultList,"imageStoreId");
            if(StringUtils.isNotBlank(queryParam.getId())){
                if(!imageStoreIds.contains(queryParam.getId())){
                    return true;
                }
            }else if(!CollectionUtils.isEmpty(queryParam.getIds())){
                imageStoreIds.retainAll(queryParam.getIds());
            }
            if(CollectionUtils.isEmpty(imageStoreIds)){
                return true;
            }
            queryParam.setIds(imageStoreIds);
        }
        return false;
    }

    /**
     * Decorates list rows. Person counts are fetched in batches of searchSize ids and merged into
     * a map keyed by store id, and a store without a count row gets 0. Business names come from
     * one map of all businesses, application names from the enabled applications of the given
     * business. Each row also gets its association breakdown, costing one association query per
     * store plus the lookups.
     */
    private List<ImageStoreResult> packageImageStoreResult(Collection<AgImageStoreResult> agDatas, String businessId) throws ServiceException {
        if(CollectionUtils.isEmpty(agDatas)){
            return new ArrayList<>();
        }
        List<String> imageIds = agDatas.stream().map(AgImageStoreResult::getId).collect(Collectors.toList());
        long startTime = System.currentTimeMillis();
        List<ImageStoreCountDTO> countByImageStoreIds = Lists.newArrayListWithCapacity(imageIds.size());
        List<List<String>> partition = Lists.partition(imageIds,searchSize);
        // The forEach runs sequentially on a plain stream, so the shared list is only appended
        // from one thread.
        partition.stream().forEach(p -> {
            List<ImageStoreCountDTO> list = groupPersonRefMapper.getCountByImageStoreIds(p);
            if(!CollectionUtils.isEmpty(list)){
                countByImageStoreIds.addAll(list);
            }
        });
        long endTime = System.currentTimeMillis();
        logger.info("图库分页查询耗时:[{}],searchSize:[{}]",(endTime-startTime),searchSize);
        // Null entries are dropped, and the merge function keeps the first count, so a store id
        // returned twice does not make toMap throw.
        Map<String, Integer> countMap = countByImageStoreIds.stream().filter(imageStoreCountDTO -> null != imageStoreCountDTO)
                .collect(Collectors.toMap(ImageStoreCountDTO::getId, ImageStoreCountDTO::getCount, (k1, k2) -> k1));
        Map<String,String> businessNameMap = getBusinessNameMap();
        Map<String,String> sourceApplicationNameMap = getSourceApplicationNameMap(businessId);

        List<ImageStoreResult> resultList = new ArrayList<>(agDatas.size());
        for(AgImageStoreResult agData : agDatas){
            ImageStoreResult temp = BeanCopyUtils.copyProperties(agData,ImageStoreResult.class);
            temp.setBusinessName(businessNameMap.get(temp.getBusinessId()));
            temp.setSourceApplicationName(sourceApplicationNameMap.get(temp.getSourceApplicationId()));
            temp.setPersonNum(countMap.containsKey(agData.getId()) ? countMap.get(agData.getId()) : 0);
            // Fills the same association fields as detail through the one-argument getAssociated.
            getAssociated(temp);
            resultList.add(temp);
        }
        return resultList;
    }

    /**
     * Same counting and naming steps as packageImageStoreResult, for page rows and without
     * association decoding. A page of n rows costs ceil(n / searchSize) count queries plus two
     * name queries; with 10 rows and the default size of 2 that is five count queries.
     */
    private List<PageImageStoreResult> packageCpResult(Collection<AgImageStoreResult> agDatas, String businessId) throws ServiceException {
        if(CollectionUtils.isEmpty(agDatas)){
            return new ArrayList<>();
        }
        List<String> imageIds = agDatas.stream().map(AgImageStoreResult::getId).collect(Collectors.toList());
        long startTime = System.currentTimeMillis();
        List<ImageStoreCountDTO> countByImageStoreIds = Lists.newArrayListWithCapacity(imageIds.size());
        List<List<String>> partition = Lists.partition(imageIds,searchSize);
        partition.stream().forEach(p -> {
            List<ImageStoreCountDTO> list = groupPersonRefMapper.getCountByImageStoreIds(p);
            if(!CollectionUtils.isEmpty(list)){
                countByImageStoreIds.addAll(list);
            }
        });
        long endTime = System.currentTimeMillis();
        logger.info("图库分页查询耗时:[{}],searchSize:[{}]",(endTime-startTime),searchSize);
        Map<String, Integer> countMap = countByImageStoreIds.stream().filter(imageStoreCountDTO -> null != imageStoreCountDTO)
                .collect(Collectors.toMap(ImageStoreCountDTO::getId, ImageStoreCountDTO::getCount, (k1, k2) -> k1));
        Map<String,String> businessNameMap = getBusinessNameMap();
        Map<String,String> sourceApplicationNameMap = getSourceApplicationNameMap(businessId);

        List<PageImageStoreResult> resultList = new ArrayList<>(agDatas.size());
        for(AgImageStoreResult agData : agDatas){
            PageImageStoreResult temp = BeanCopyUtils.copyProperties(agData,PageImageStoreResult.class);
            temp.setBusinessName(businessNameMap.get(temp.getBusinessId()));
            temp.setSourceApplicationName(sourceApplicationNameMap.get(temp.getSourceApplicationId()));
            // Stores with no person refs get 0 rather than null.
            temp.setPersonNum(countMap.containsKey(agData.getId()) ? countMap.get(agData.getId()) : 0);
            resultList.add(temp);
        }
        return resultList;
    }

    /**
     * Reuses the batch count query with a single id and returns the first row's count, or 0 when
     * the list is empty or its first entry is null.
     */
    private Integer getPersonNum(String id) {
        List<ImageStoreCountDTO> countByImageStoreIds = groupPersonRefMapper.getCountByImageStoreIds(Lists.newArrayList(id));
        if(!CollectionUtils.isEmpty(countByImageStoreIds) && countByImageStoreIds.get(0) != null) {
            return countByImageStoreIds.get(0).getCount();
        }
        return 0;
    }

}
