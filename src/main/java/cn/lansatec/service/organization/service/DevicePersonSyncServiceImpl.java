/*
 * Reports how image-store persons are synced to devices and resets the sync records. page takes a
 * sync-log page from the remote sync client and fills in each person's name and picture from the
 * local person table. devicePage lists the tenant's top-level devices and pages them in memory.
 * deviceImageStoreMap, deviceSyncList and imageStoreSyncList work as a chain: the device-to-store
 * map, then counts of normal persons and failed syncs per device and per store. logPage pages
 * sync-log rows from the last keepDays days, adjusted by the device's version ability;
 * deviceResync and devicePersonResync reset log rows inside transactions.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.device.param.DeviceImageStoreQueryParam;
import cn.lansatec.client.aggregate.device.param.DeviceImageStoreSynLogQueryParam;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreQueryResult;
import cn.lansatec.client.aggregate.device.result.DeviceImageStoreSynLogQueryResult;
import cn.lansatec.client.aggregate.device.service.AggDeviceImageStoreService;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.device.sdk.param.DeviceVersionGetsParam;
import cn.lansatec.client.device.sdk.result.DeviceVersionResult;
import cn.lansatec.client.device.sdk.service.DeviceVersionService;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.common.enums.SyncStatusEnum;
import cn.lansatec.client.organization.param.DevicePersonResyncParam;
import cn.lansatec.client.organization.param.PersonGroupRelationsRequestParam;
import cn.lansatec.client.organization.param.QueryDevicePersonSyncLogParam;
import cn.lansatec.client.organization.param.QueryDevicePersonSyncParam;
import cn.lansatec.client.organization.personimg.service.DevicePersonSyncService;
import cn.lansatec.client.organization.result.DeviceImageStoreRefResult;
import cn.lansatec.client.organization.result.DevicePersonSyncDetailResult;
import cn.lansatec.client.organization.result.DevicePersonSyncLogResult;
import cn.lansatec.client.organization.result.DevicePersonSyncResult;
import cn.lansatec.client.organization.result.PersonGroupRelationsResult;
import cn.lansatec.client.organization.service.store.result.DeviceImageStoreSynLogResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogQueryDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.vo.DevicePersonSyncLogVO;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.service.feign.ImageStoreSyncClient;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springside.modules.utils.Collections3;

/**
 * 设备中人员同步状态
 */
@Service
public class DevicePersonSyncServiceImpl extends AbstractImagStoreService implements DevicePersonSyncService {

	/**
	 * Remote sync-log client; page is its only caller.
	 */
	@Resource
	private ImageStoreSyncClient imageStoreSyncClient;

	/**
	 * Device lookups: devicePage lists the tenant's devices and logPage fetches one device by id
	 * to read its code.
	 */
	@Resource
	private AtomicDeviceService atomicDeviceService;

	/**
	 * Source of device-to-image-store links, queried once per call by deviceImageStoreList,
	 * deviceResync and the single-device deviceImageStoreMap, and once per device by the
	 * list-based deviceImageStoreMap.
	 */
	@Resource
	private AggDeviceImageStoreService aggDeviceImageStoreService;

	/**
	 * Read by logPage to decide whether the device supports person validity dates.
	 */
	@Resource
	private DeviceVersionService deviceVersionService;

	/**
	 * Person rows: page uses them to add picture and name, and personGroupRelations uses them to
	 * turn image ids into person ids.
	 */
	@Resource
	private ImgStorePersonMapper imgStorePersonMapper;

	/**
	 * Counts normal persons per store, stamps update times after a single-person resync and reads
	 * person-group relations.
	 */
	@Resource
	private GroupPersonRefMapper groupPersonRefMapper;

	/**
	 * Sync-log table: failure counts grouped by device or store, paged log rows and resets.
	 */
	@Resource
	private DevicePersonSyncLogMapper devicePersonSyncLogMapper;

	/**
	 * Retention window for logPage, in days, with a default of 7. With 7 the cutoff is now minus
	 * 7*24*60*60*1000 = 604,800,000 ms. The 24L literal makes the product long.
	 */
	@Value("${group-person.delete.keep.days:7}")
	private int keepDays;

	/**
	 * Proxies the remote sync-log page, then joins each row to a local person by personId to add
	 * the compare picture and the name.
	 */
	@Override
	public LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> page(DeviceImageStoreSynLogQueryParam
																							  param,
																					  LansatecCallContext context)
			throws ServiceException {
		logger.info("图库同步记录详情分页查询参数:[{}]", JSON.toJSONString(param));

		LansatecResult<LansatecPageAble<DeviceImageStoreSynLogQueryResult>> result = imageStoreSyncClient.page(param);
		logger.debug("图库同步记录详情分页查询结果:[{}]", JSON.toJSONString(result));

		// Any remote failure becomes the fixed error 53013549, and the remote result is dropped.
		if(!result.isSuccess()){
			logger.warn("获取图库同步记录详情分页查询失败");
			return LansatecResult.fail("53013549", getMessage("53013549"));
		}

		LansatecPageAble<DeviceImageStoreSynLogQueryResult> pageAble = result.getData();

		// An empty or missing page is passed through as is, so no person query runs.
		if(null == pageAble || CollectionUtils.isEmpty(pageAble.getDatas())){
			return result;
		}

		List<DeviceImageStoreSynLogQueryResult> queryList = pageAble.getDatas();
		List<DeviceImageStoreSynLogResult> resultList = BeanCopyUtils.copy(queryList, DeviceImageStoreSynLogResult.class);

		List<String> personIdList = queryList.stream().map(DeviceImageStoreSynLogQueryResult::getPersonId).collect(Collectors.toList());
		ImgStorePersonQueryDto queryDto = new ImgStorePersonQueryDto();
		queryDto.setIds(personIdList);
		// Only persons of the caller's company match. Rows for other persons keep a null name and
		// image URL.
		queryDto.setBusinessId(context.getCompany().getCompanyId());
		logger.debug("人员列表查询参数:[{}]", JSON.toJSONString(queryDto));

		List<ImgStorePerson> personList = imgStorePersonMapper.gets(queryDto);
		logger.debug("人员列表查询结果:[{}]", JSON.toJSONString(personList));

		// On a duplicate person id the first row is kept, so toMap does not throw
		// IllegalStateException.
		Map<String, ImgStorePerson> personMap = personList.stream().collect(Collectors.toMap(ImgStorePerson::getId, person -> person, (k1,k2)-> k1));
		logger.debug("人员列表查询结果Map:[{}]", JSON.toJSONString(personMap));

		resultList.forEach(synLogResult -> {
			ImgStorePerson person = personMap.get(synLogResult.getPersonId());
			if (person != null) {
				synLogResult.setImageUrl(person.getComparePicture());
				synLogResult.setName(person.getName());
			}
		});

		// Paging info is rebuilt from the request, while the total row count comes from the remote
		// page.
		return LansatecResult.success(new LansatecPageAble<>(resultList,
				new LansatecPageInfo(param.getCurrentPage(), param.getRowsOfPage()), pageAble.getTotalRows()));
	}
	
	/**
	 * Lists the tenant's devices, keeps those without a parent code and slices the filtered list
	 * in memory with pageBySubList.
	 */
	@Override
	public LansatecResult<LansatecPageAble<AtomicDeviceGetResult>> devicePage(QueryDevicePersonSyncParam param,
																				LansatecCallContext context)
			throws ServiceException {

		long start = System.currentTimeMillis();
		LansatecPageInfo page = new LansatecPageInfo(param.getCurrentPage(), param.getRowsOfPage());

		String businessId = param.getBusinessId();
		// If the param has no business id, the company of the current call context is used.
		if(StringUtils.isEmpty(businessId)){
			businessId = getLansatecContext().getCompany().getCompanyId();
		}

		// 获取当前租户设备列表
		CoreDeviceQueryParam deviceQueryParam = new CoreDeviceQueryParam();
		deviceQueryParam.setBusinessId(businessId);
		deviceQueryParam.setDeviceCode(param.getDeviceCode());
		deviceQueryParam.setDeviceName(param.getDeviceName());
		deviceQueryParam.setIdentifyType("0");// 查询设备
		deviceQueryParam.setCurrentPage(param.getCurrentPage());
		deviceQueryParam.setRowsOfPage(param.getRowsOfPage());
		LansatecResult<List<AtomicDeviceGetResult>> deviceListResult = atomicDeviceService.list(deviceQueryParam, getLansatecContext());
		List<AtomicDeviceGetResult> deviceList = new ArrayList<>();
		// On a failed device query the list stays empty, so the call still succeeds with an empty
		// page and a total of 0.
		if(deviceListResult.isSuccess()){
			deviceList = deviceListResult.getData().stream().filter(device -> {
				return StringUtils.isEmpty(device.getParentCode());
			}).collect(Collectors.toList());
		}

		// The total is taken before slicing, so it counts every filtered device and not just one
		// page.
		long totalCount = deviceList.size();
		if(!CollectionUtils.isEmpty(deviceList)){
			deviceList = pageBySubList(deviceList, param.getRowsOfPage(), param.getCurrentPage());	

		}

		LansatecPageAble<AtomicDeviceGetResult> pageAble = new LansatecPageAble<>(deviceList, page, totalCount);

		long end = System.currentTimeMillis();
		logger.debug("查询当前租户设备列表耗时[{}]", (end - start));

		return LansatecResult.success(pageAble);
	}

    /**
     * 截取分页
     *
     * @param list     原list
     * @param pagesize 每页容量
     * @param currentPage   第几页
     * @return 分页后的list
     */
    public static List<AtomicDeviceGetResult> pageBySubList(List<AtomicDeviceGetResult> list, int pagesize, int currentPage) {
        // Preconditions are pagesize > 0 (zero makes the modulo throw ArithmeticException) and
        // currentPage >= 1 (otherwise the start index is negative and subList throws). The result
        // is a subList view backed by the input list. Example: 23 items with pagesize 10 gives m=3
        // and pagecount=3. Page 3 gives subList(20,23), and page 4 returns empty because 30 >= 23.
        int totalcount = list.size();
        int pagecount = 0;
        List<AtomicDeviceGetResult> subList ;
        
        int m = totalcount % pagesize;
        if (m > 0) {
        	pagecount = totalcount / pagesize + 1;
        } else {
        	pagecount = totalcount / pagesize;
        }
        // Pages past the end return a new empty list instead of reaching subList with an
        // out-of-range start.
        if ((currentPage - 1) * pagesize >= totalcount) {
            return new ArrayList<>();
        }
        // When the size divides evenly, any page that passes the check above ends inside the list.
        // For example, 20 items with pagesize 10 on page 2 give subList(10,20).
        if (m == 0) { //刚好分页
            subList = list.subList((currentPage - 1) * pagesize, pagesize * (currentPage) );
        } else { //不能整除分页
            // Only the last page of an uneven split is cut short at totalcount.
            if (currentPage == pagecount) {//若是最后一页,则需要考虑非满页的情况
                subList = list.subList((currentPage - 1) * pagesize, totalcount);
            } else {
                subList = list.subList((currentPage - 1) * pagesize, pagesize * (currentPage) );
            }
        }
        
        return subList;
    }
	
	/**
	 * 获取设备关联的图库List
	 * @param deviceId
	 * @param context
	 * @return
	 * @throws ServiceException 
	 */
	@Override
	public LansatecResult<List<DeviceImageStoreQueryResult>> deviceImageStoreList(String deviceId,
																		 			   LansatecCallContext context) throws ServiceException {
		// 查询设备关联图库
		DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
		// The store query uses the context from getLansatecContext(), not the context argument.
		storeQueryParam.setDeviceId(deviceId);
		LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = aggDeviceImageStoreService.query(storeQueryParam,
				getLansatecContext());
		// Unlike the other store lookups here, a failed query throws ServiceException 53013551.
		if(!imageStoreResult.isSuccess()){
			logger.warn("获取设备关联的图库失败");
			throw new ServiceException("53013551", getMessage("53013551"));
		}

		return imageStoreResult;
	}

	/**
	 * 获取设备关联的图库Map
	 * @param deviceList
	 * @return
	 * @throws ServiceException
	 */
	@Override
	public Map<String, DeviceImageStoreRefResult> deviceImageStoreMap(List<AtomicDeviceGetResult> deviceList)
			throws ServiceException {

		// Makes one remote store query per device, so cost grows with the list size. The result is
		// a HashMap, so iteration order does not follow deviceList.
		long start = System.currentTimeMillis();
		Map<String, DeviceImageStoreRefResult> deviceStoreMap = Maps.newHashMap();
		deviceList.forEach(device -> {
			// 查询设备关联图库
			DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
			storeQueryParam.setDeviceId(device.getId());
			LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = aggDeviceImageStoreService.query(storeQueryParam,
					getLansatecContext());

			DeviceImageStoreRefResult deviceImageStoreRef = new DeviceImageStoreRefResult();
			deviceImageStoreRef.setDevice(device);

			// The success flag is not read. A failed or empty query gives an entry with no store
			// list. A device with stores is put only when its id is absent, while a store-less one
			// is always put, so for a repeated id a later store-less entry replaces an earlier
			// one.
			if(null != imageStoreResult && !CollectionUtils.isEmpty(imageStoreResult.getData())){
				deviceImageStoreRef.setImageStoreList(imageStoreResult.getData());
				if(!deviceStoreMap.containsKey(device.getId())){
					deviceStoreMap.put(device.getId(), deviceImageStoreRef);
				}
			}else{
				deviceStoreMap.put(device.getId(), deviceImageStoreRef);
			}
		});
		long end = System.currentTimeMillis();
		logger.debug("组装成设备-图库Map耗时[{}]", (end - start));
		return deviceStoreMap;
	}

	/**
	 * 根据设备列表和设备关联的图库Map组装设备-图库-人员同步结果列表
	 * @param deviceIds
	 * @param deviceStoreMap
	 * @return
	 * @throws ServiceException
	 */
	@Override
	public List<DevicePersonSyncResult> deviceSyncList(List<String> deviceIds,
										 			   Map<String, DeviceImageStoreRefResult> deviceStoreMap)
			throws ServiceException {
		// 设备同步失败数
		Map<String, Integer> syncFailMap = deviceIds.stream().collect(Collectors.toMap(deviceId -> deviceId,
                deviceId -> 0, (k1,k2) -> k1));
		// Every id in deviceIds starts at 0 failures, so devices without failure rows report 0.
		long s1 = System.currentTimeMillis();
		List<DevicePersonSyncLogVO> syncFailList = devicePersonSyncLogMapper.deviceSyncCount(deviceIds, Arrays.asList(SyncStatusEnum.SYNC_FAIL.getValue()));
		long e1 = System.currentTimeMillis();
		logger.debug("查询设备同步失败数耗时[{}]", (e1 - s1));
		syncFailList.forEach(syncFail -> {
			// Failure counts for ids outside deviceIds are ignored.
			if(syncFailMap.containsKey(syncFail.getDeviceId())){
				syncFailMap.put(syncFail.getDeviceId(), syncFail.getCount());
			}
		});

		// One result is built per deviceStoreMap entry, in HashMap order. deviceIds only sizes the
		// list and seeds the failure counts.
		List<DevicePersonSyncResult> list = Lists.newArrayListWithCapacity(deviceIds.size());
		for(Map.Entry<String, DeviceImageStoreRefResult> entry : deviceStoreMap.entrySet()){
			DevicePersonSyncResult result = new DevicePersonSyncResult();
			result.setDeviceId(entry.getValue().getDevice().getId());
			result.setDeviceCode(entry.getValue().getDevice().getDeviceCode());
			result.setDeviceName(entry.getValue().getDevice().getDeviceName());

			int validCount = 0;
			int failureCount = 0;

			// Devices without linked stores report 0 valid and 0 failed.
			if(!CollectionUtils.isEmpty(entry.getValue().getImageStoreList())){

				long s2 = System.currentTimeMillis();
				// extractToList reads the imageStoreId property by name, so renaming that property
				// on the store result breaks this line.
				List<String> imageStoreIds = Collections3.extractToList(entry.getValue().getImageStoreList(), "imageStoreId");
				validCount = groupPersonRefMapper.imageStoreCount(imageStoreIds, Arrays.asList(StatusEnum.PERSON_NORMAL.getValue()));
				// A device that has stores must be in deviceIds. Otherwise get returns null, and
				// unboxing it into an int throws NullPointerException.
				failureCount = syncFailMap.get(result.getDeviceId());

				long e2 = System.currentTimeMillis();
				logger.debug("查询设备[{}]关联图库正常人员数耗时[{}]", entry.getKey(), (e2 - s2));

			}

			result.setValidCount(validCount);
			result.setFailureCount(failureCount);
			list.add(result);
		}

		return list;
	}

	/**
	 * 根据设备图库列表和设备-图库-人员同步结果列表
	 * @param deviceId
	 * @param imageStoreIds
	 * @param imageStoreMap
	 * @return
	 * @throws ServiceException
	 */
	@Override
	public List<DevicePersonSyncDetailResult> imageStoreSyncList(String deviceId,
			 																 List<String> imageStoreIds,
										 			   				 			 Map<String, DeviceImageStoreQueryResult> imageStoreMap)
			throws ServiceException {
		// 图库同步失败数
		Map<String, Integer> syncFailMap = imageStoreIds.stream().collect(Collectors.toMap(imageStoreId -> imageStoreId,
				imageStoreId -> 0));

		// The failure map above has no merge function, so duplicate ids in imageStoreIds make
		// toMap throw IllegalStateException. Each id starts at 0.
		List<DevicePersonSyncLogVO> syncFailList = devicePersonSyncLogMapper.imageStoreSyncCount(deviceId, imageStoreIds,
				Arrays.asList(SyncStatusEnum.SYNC_FAIL.getValue()));
		syncFailList.forEach(syncFail -> {
			if(syncFailMap.containsKey(syncFail.getImageStoreId())){
				syncFailMap.put(syncFail.getImageStoreId(), syncFail.getCount());
			}
		});

		List<DevicePersonSyncDetailResult> list = Lists.newArrayListWithCapacity(imageStoreIds.size());
		// One result is built per imageStoreMap entry. Each store with a key missing from
		// imageStoreIds gets a null failure count.
		for(Map.Entry<String, DeviceImageStoreQueryResult> entry : imageStoreMap.entrySet()){
			DevicePersonSyncDetailResult result = new DevicePersonSyncDetailResult();
			result.setImageStoreId(entry.getKey());
			result.setImageStoreName(entry.getValue().getImageStoreName());

			// Runs one count query per store, counting only persons in PERSON_NORMAL status.
			int validCount = groupPersonRefMapper.imageStoreCount(Arrays.asList(entry.getKey()),
					Arrays.asList(StatusEnum.PERSON_NORMAL.getValue()));
			result.setValidCount(validCount);
			result.setFailureCount(syncFailMap.get(result.getImageStoreId()));

			list.add(result);
		}

		return list;
	}

	/**
	 * 设备-图库-人员同步详情
	 * @param param
	 * @param context
	 * @return
	 * @throws ServiceException 
	 */
	@Override
	public LansatecResult<LansatecPageAble<DevicePersonSyncLogResult>> logPage(QueryDevicePersonSyncLogParam param,
																	LansatecCallContext context) throws ServiceException {

		// Stays null when the device has no stores, so the call succeeds with null data.
		LansatecPageAble<DevicePersonSyncLogResult> pageAble = null;
		LansatecPageInfo page = new LansatecPageInfo(param.getCurrentPage(), param.getRowsOfPage());

		// 根据设备ID查询图库列表
		QueryDevicePersonSyncLogParam queryDevicePersonSyncLogParam = new QueryDevicePersonSyncLogParam();
		queryDevicePersonSyncLogParam.setDeviceId(param.getDeviceId());
		// Uses the single-device overload below, which maps store id to store name.
		Map<String, String> imageStoreMap = this.deviceImageStoreMap(queryDevicePersonSyncLogParam, context);
		List<String> imageStoreIds = imageStoreMap.entrySet().stream().map(e -> e.getKey()).collect(Collectors.toList());
		if(CollectionUtils.isEmpty(imageStoreIds)){
			return LansatecResult.success(pageAble);
		}

		boolean supportValidDate = false;// 是否支持人员有效期

		// 设备版本支持能力为PERSON_VALIDDATE时支持人员有效期
		// 根据设备ID查询设备
		CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
		coreDeviceQueryParam.setId(param.getDeviceId());
		LansatecResult<List<AtomicDeviceGetResult>> deviceQueryResult = atomicDeviceService.list(coreDeviceQueryParam, context);
		if(deviceQueryResult.isSuccess() && !CollectionUtils.isEmpty(deviceQueryResult.getData())){

			// 根据设备SN查询设备版本
			DeviceVersionGetsParam deviceVersionGetsParam = new DeviceVersionGetsParam();
			// Only the first device returned is used, through its device code.
			deviceVersionGetsParam.setDeviceCodes(Arrays.asList(deviceQueryResult.getData().get(0).getDeviceCode()));

			LansatecResult<List<DeviceVersionResult>> deviceVersionResult = deviceVersionService.gets(deviceVersionGetsParam, context);
			// Validity dates are supported only when the first version record's supportAbility is
			// exactly PERSON_VALIDDATE.
			if(deviceQueryResult.isSuccess() &&  !CollectionUtils.isEmpty(deviceVersionResult.getData())
					&& !StringUtils.isEmpty(deviceVersionResult.getData().get(0).getSupportAbility())
					&& deviceVersionResult.getData().get(0).getSupportAbility().equals("PERSON_VALIDDATE")){

				supportValidDate = true;
			}
		}

		// 组装查询入参
		PageHelper.startPage(param.getCurrentPage(), param.getRowsOfPage());
		// PageHelper.startPage applies to the next query on this thread. The copy and setters run
		// no query, so syncLogList must remain the first mapper call after startPage.
		DevicePersonSyncLogQueryDTO queryDTO = BeanCopyUtils.copyProperties(param, DevicePersonSyncLogQueryDTO.class);
		queryDTO.setDeviceId(param.getDeviceId());
		queryDTO.setImageStoreIds(imageStoreIds);
		// Limits results to rows updated within keepDays of now.
		queryDTO.setLastUpdateTime(System.currentTimeMillis() - keepDays * 24L * 60 * 60 * 1000);// 查询保留天数内的记录
		queryDTO.setSupportValidDate(supportValidDate);

		// The cast relies on PageHelper returning its Page type for the intercepted query.
		// getTotal gives the full count across pages.
		Page<DevicePersonSyncLogVO> pageResult = (Page<DevicePersonSyncLogVO>) devicePersonSyncLogMapper.syncLogList(queryDTO);
		List<DevicePersonSyncLogResult> list = BeanCopyUtils.copy(pageResult.getResult(),
																				DevicePersonSyncLogResult.class);

		for(DevicePersonSyncLogResult result : list){
			result.setDeviceId(param.getDeviceId());
			// Store names come from the same map that limited the query, so every returned store
			// id should resolve.
			result.setImageStoreName(imageStoreMap.get(result.getImageStoreId()));

			if(supportValidDate){ // 人员状态只有支持人员有效期才返回
				// Each status other than the two checked below reports as INVALID. Without support
				// the person status is left as copied.
				result.setPersonStatus(StatusEnum.INVALID.getValue());

				// Both PERSON_NORMAL and PERSON_INVALID validity states map to VALID.
				if(Objects.equals(result.getValidStatus(), StatusEnum.PERSON_NORMAL.getValue())
						|| Objects.equals(result.getValidStatus(), StatusEnum.PERSON_INVALID.getValue())){
					result.setPersonStatus(StatusEnum.VALID.getValue());
				}
			}
		}

		pageAble = new LansatecPageAble<DevicePersonSyncLogResult>(list, page, pageResult.getTotal());

		return LansatecResult.success(pageAble);
	}

	/**
	 * The transaction rolls back on any Exception, including checked ones.
	 */
	@Transactional(rollbackFor = {Exception.class})
	@Override
	public boolean deviceResync(DevicePersonResyncParam param, LansatecCallContext context) {

		// 根据设备ID查询图库ID
		DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
		storeQueryParam.setDeviceId(param.getDeviceId());
		LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = aggDeviceImageStoreService.query(storeQueryParam, context);
		// A failed store query is only logged, and the flow goes on to read its data.
		if(!imageStoreResult.isSuccess()){
			logger.warn("获取设备关联的图库失败");
		}

		// 根据设备ID和图库ID重置同步记录
		if(!CollectionUtils.isEmpty(imageStoreResult.getData())){
			List<String> imageStoreIds =
					imageStoreResult.getData().stream().map(DeviceImageStoreQueryResult::getImageStoreId).collect(Collectors.toList());
			DevicePersonSyncLogDTO dto = new DevicePersonSyncLogDTO();
			dto.setDeviceId(param.getDeviceId());
			dto.setImageStoreIds(imageStoreIds);
			int updateLogRes = devicePersonSyncLogMapper.resetSyncLogByIds(dto);
			// Returns true only when at least one log row was reset. No stores and zero updated
			// rows both return false.
			if(updateLogRes > 0){
				return true;
			}

		}else{
			return false;
		}

		return false;
	}

	@Transactional(rollbackFor = {Exception.class})
	@Override
	public boolean devicePersonResync(DevicePersonResyncParam param) {
		// 重置同步记录
		Long currentTime = System.currentTimeMillis();
		// One timestamp is shared by the log reset and the group-person update so that the two
		// stay consistent.
		DevicePersonSyncLog devicePersonSyncLog = new DevicePersonSyncLog();
		devicePersonSyncLog.setDeviceId(param.getDeviceId());
		devicePersonSyncLog.setImageStoreId(param.getImageStoreId());
		devicePersonSyncLog.setPersonId(param.getPersonId());
		devicePersonSyncLog.setLastUpdateTime(currentTime);
		int updateLogRes = devicePersonSyncLogMapper.resetSyncLog(devicePersonSyncLog);
		// The group-person row is stamped only when a log row was reset. Both writes share one
		// transaction and roll back together on an exception.
		if(updateLogRes > 0) {
			groupPersonRefMapper.updateLastUpdateTimeByPersonIds(param.getImageStoreId(),
					Arrays.asList(param.getPersonId()), currentTime);
			return true;
		}
		return false;
	}

	/*
	 * 根据设备关联的图库组装Map
	 */
	public Map<String, String> deviceImageStoreMap(QueryDevicePersonSyncLogParam param, LansatecCallContext context){

		// Starts as an empty map, so a failed or empty store query yields no ids and logPage
		// returns early.
		Map<String, String> imageStoreMap = Maps.newHashMap();
		// 查询设备关联图库
		DeviceImageStoreQueryParam storeQueryParam = new DeviceImageStoreQueryParam();
		storeQueryParam.setDeviceId(param.getDeviceId());
		LansatecResult<List<DeviceImageStoreQueryResult>> imageStoreResult = aggDeviceImageStoreService.query(storeQueryParam, context);
		// A failed query is only logged, and its data is still read.
		if(!imageStoreResult.isSuccess()){
			logger.warn("获取设备关联的图库失败");
		}

		if(!CollectionUtils.isEmpty(imageStoreResult.getData())){
			// toMap without a merge function throws IllegalStateException on a duplicate store id
			// and NullPointerException on a null store name.
			imageStoreMap = imageStoreResult.getData().stream()
					.collect(Collectors.toMap(result -> result.getImageStoreId(), result -> result.getImageStoreName()));
		}

		return imageStoreMap;
	}

	@Override
	public List<PersonGroupRelationsResult> personGroupRelations(PersonGroupRelationsRequestParam param) {
		// Returns null, not an empty list, when no persons match the image ids or no relations are
		// found.
		List<PersonGroupRelationsResult> resultList = null;
		ImgStorePersonQueryDto queryPerson = new ImgStorePersonQueryDto();
		queryPerson.setImageIds(param.getImageIds());
		List<ImgStorePerson> personList = imgStorePersonMapper.getByImageId(queryPerson);
		if(CollectionUtils.isEmpty(personList)) {
			return resultList;
		}

		// Relations are looked up by the ids of persons found for the given image ids.
		List<String> personIds = personList.stream().map(ImgStorePerson :: getId).collect(Collectors.toList());
		DevicePersonSyncLogDTO queryDTO = new DevicePersonSyncLogDTO();
		queryDTO.setPersonIds(personIds);

		List<DevicePersonSyncLogVO> list = groupPersonRefMapper.personGroupRelations(queryDTO);
		if(!CollectionUtils.isEmpty(list)) {
			resultList = BeanCopyUtils.copy(list, PersonGroupRelationsResult.class);
		}
		return resultList;
	}

}
