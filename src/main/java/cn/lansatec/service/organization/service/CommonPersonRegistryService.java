/*
 * Spring service behind the person-registry configuration. It reads one configuration for a tenant
 * and registry type, inserts or updates the configuration row, and rebuilds its property-link and
 * default-device rows. It also checks that referenced organizations, labels and devices belong to
 * the tenant, and fills organization and label names into a result. The device methods translate
 * device codes to device ids through the atomic device service. They then bind or unbind those ids
 * against the application found by the configured service code. No mutable state is kept; `logger`
 * and `getMessage` are inherited, and error codes are resolved through `getMessage`.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceAddParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreAppDeviceParam;
import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.service.store.param.AddPersonRegistryParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.LabelResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.client.resource.application.param.ApplicationQueryParam;
import cn.lansatec.client.resource.application.result.ApplicationResult;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.PersonRegistryDTO;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.PersonRegistry;
import cn.lansatec.data.organization.entity.PersonRegistryDevice;
import cn.lansatec.data.organization.entity.PersonRegistryProperties;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryDeviceMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryPropertiesMapper;
import cn.lansatec.rest.resource.application.feign.ApplicationFeignClient;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.service.feign.DeviceAppFeignClient;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springside.modules.utils.Collections3;

@Service
public class CommonPersonRegistryService extends AbstractImagStoreService {

    /**
     * Supplies a fresh id for every property-link and device-link row created here.
     */
    @Resource
    private UUIDSerial uuidSerial;
    @Resource
    private AtomicDeviceService atomicDeviceService;
    @Resource
    private DeviceAppFeignClient deviceAppFeignClient;
    @Resource
    private ApplicationFeignClient applicationFeignClient;
    @Resource
    private PersonRegistryMapper personRegistryMapper;
    @Resource
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;
    @Resource
    private ImgStoreLabelMapper imgStoreLabelMapper;
    @Resource
    private PersonRegistryPropertiesMapper personRegistryPropertiesMapper;
    @Resource
    private PersonRegistryDeviceMapper personRegistryDeviceMapper;
    /**
     * Service code used by getApplicationId to pick this component's application within a tenant.
     */
    @Value("${lansatec.component-organization.kafka.service-code}")
    private String serviceCode;

    /**
     * 名称: 根据租户ID和人员注册类型获取人员注册配置
     * 描述: 根据租户ID和人员注册类型获取人员注册配置
     *
     * @param businessId 租户ID
     * @param type       注册类型 REGISTRY_TYPE
     * @return 人员注册配置
     */
    public PersonRegistry getByBusinessAndType(String businessId, Integer type) {
        // Builds a condition object with only tenant and type set, so the mapper filters on those
        // two fields.
        PersonRegistryDTO queryPersonRegistry = new PersonRegistryDTO();
        queryPersonRegistry.setBusinessId(businessId);
        queryPersonRegistry.setType(type);
        List<PersonRegistry> personRegistryList = personRegistryMapper.selectByCondition(queryPersonRegistry);
        if (CollectionUtils.isEmpty(personRegistryList)) {
            return null;
        }
        // If several rows match, only whichever the mapper returns first is used; null is returned
        // when none match.
        return personRegistryList.get(0);
    }

    /**
     * 名称: 根据租户ID和人员注册类型获取人员注册配置
     * 描述: 根据租户ID和人员注册类型获取人员注册配置
     *
     * @param businessId 租户ID
     * @param type       注册类型 REGISTRY_TYPE
     * @return 人员注册配置
     * @throws ServiceException 服务异常
     */
    public LansatecResult<PersonRegistry> getResultByBusinessAndType(String businessId, Integer type) throws ServiceException {
        // Same lookup as getByBusinessAndType, but an absent configuration is an error instead of
        // null.
        PersonRegistryDTO queryPersonRegistry = new PersonRegistryDTO();
        queryPersonRegistry.setBusinessId(businessId);
        queryPersonRegistry.setType(type);
        List<PersonRegistry> personRegistryList = personRegistryMapper.selectByCondition(queryPersonRegistry);
        if (CollectionUtils.isEmpty(personRegistryList)) {
            logger.warn("该租户不存在人员注册配置,租户ID:[{}]", businessId);
            // Callers get error 53014517 rather than an empty result when the tenant has no
            // configuration of this type.
            throw new ServiceException("53014517", getMessage("53014517"));
        }
        return LansatecResult.success(personRegistryList.get(0));
    }

    /**
     * 名称: 人员注册配置插入
     * 描述: 人员注册配置插入
     *
     * @param id      ID
     * @param param   人员注册配置
     * @param context 上下文
     * @throws ServiceException 服务异常
     */
    public void insertPersonRegistry(String id, AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // Fields are copied from the request first, so the id and audit fields set below override
        // anything copied.
        PersonRegistry personRegistry = BeanCopyUtils.copyProperties(param, PersonRegistry.class);
        personRegistry.setId(id);
        personRegistry.setCreateTime(System.currentTimeMillis());
        // Create and update user are both the caller, so a new row starts with identical creator
        // and last updater.
        personRegistry.setCreateUserId(context.getUser().getCaller());
        personRegistry.setLastUpdateTime(System.currentTimeMillis());
        personRegistry.setLastUpdateUserId(context.getUser().getCaller());
        // A return of 0 means no row was written and is turned into error 53014515.
        int result = personRegistryMapper.insertSelective(personRegistry);
        if (result == 0) {
            logger.warn("新增人员注册配置失败,人员注册配置:[{}]", JSONObject.toJSONString(personRegistry));
            throw new ServiceException("53014515", getMessage("53014515"));
        }
    }

    /**
     * 名称: 更新人员注册配置
     * 描述: 更新人员注册配置
     *
     * @param param   人员注册参数
     * @param context 上下文
     * @throws ServiceException 服务异常
     */
    public void updatePersonRegistry(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // The primary key comes from the copied param id, so param must carry the id of an
        // existing configuration.
        PersonRegistry personRegistry = BeanCopyUtils.copyProperties(param, PersonRegistry.class);
        // Only the last-update fields are stamped here; create time and creator are not set by
        // this method.
        personRegistry.setLastUpdateTime(System.currentTimeMillis());
        personRegistry.setLastUpdateUserId(context.getUser().getCaller());
        int result = personRegistryMapper.updateByPrimaryKeySelective(personRegistry);
        // 0 rows updated, for example because no configuration has that id, becomes error
        // 53014516.
        if (result == 0) {
            logger.warn("修改人员注册配置失败,人员注册配置:[{}]", JSONObject.toJSONString(personRegistry));
            throw new ServiceException("53014516", getMessage("53014516"));
        }
    }

    /**
     * 名称: 新增人员注册属性关联
     * 描述: 新增人员注册属性关联
     *
     * @param id    ID
     * @param param 人员注册参数
     */
    public void batchInsertPersonRegistryProperty(String id, AddPersonRegistryParam param) {
        // Builds one link row per property and inserts them in a single batch under the given
        // registry id.
        List<PersonRegistryProperties> propertyList = Lists.newArrayList();
        // 证书制注册人员属性配置要与标签库属性关联
        if (Objects.equals(RegistryTypeEnum.CERT_REGISTRY.getValue(), param.getType())) {
            param.getPropertyList().forEach(propertyParam -> {
                PersonRegistryProperties property = new PersonRegistryProperties();
                property.setId(uuidSerial.uuid());
                property.setRegistryId(id);
                // For certificate registration the link keeps both the bound property id and the
                // property code taken from the request entry.
                property.setPersonPropertyId(propertyParam.getBindPropertyId());
                property.setBindPropertyCode(propertyParam.getProperty());
                propertyList.add(property);
            });
        } else {
            // Non-certificate types store only the property id; the bind code stays unset.
            param.getPropertyIdList().forEach(propertyId -> {
                PersonRegistryProperties property = new PersonRegistryProperties();
                property.setId(uuidSerial.uuid());
                property.setRegistryId(id);
                property.setPersonPropertyId(propertyId);
                propertyList.add(property);
            });

        }

        // Runs even when the chosen list was empty, in which case an empty batch is passed to the
        // mapper.
        personRegistryPropertiesMapper.batchInsert(propertyList);
    }


    /**
     * 名称: 修改人员注册属性关联
     * 描述: 修改人员注册属性关联
     *
     * @param param 人员注册参数
     */
    public void batchUpdatePersonRegistryProperty(AddPersonRegistryParam param) {
        // 修改人员注册属性关联时 先删除原有的注册属性关联
        personRegistryPropertiesMapper.delete(param.getId(), null);
        // 重新增加人员注册属性关联
        List<PersonRegistryProperties> propertyList = Lists.newArrayList();
        // 证书制注册人员属性配置要与标签库属性关联
        if (Objects.equals(RegistryTypeEnum.CERT_REGISTRY.getValue(), param.getType())) {
            // Same mapping as batchInsertPersonRegistryProperty, with the registry id taken from
            // param. Because all old links were deleted just above, a repeated call replaces the
            // set rather than adding duplicates.
            param.getPropertyList().forEach(propertyParam -> {
                PersonRegistryProperties property = new PersonRegistryProperties();
                property.setId(uuidSerial.uuid());
                property.setRegistryId(param.getId());
                property.setPersonPropertyId(propertyParam.getBindPropertyId());
                property.setBindPropertyCode(propertyParam.getProperty());
                propertyList.add(property);
            });
        } else {
            param.getPropertyIdList().forEach(propertyId -> {
                PersonRegistryProperties property = new PersonRegistryProperties();
                property.setId(uuidSerial.uuid());
                property.setRegistryId(param.getId());
                property.setPersonPropertyId(propertyId);
                propertyList.add(property);
            });
        }
        // Inserts the rebuilt list; if the request list is empty the registry is left with no
        // property links.
        personRegistryPropertiesMapper.batchInsert(propertyList);
    }

    /**
     * 名称: 新增缺省注册设备
     * 描述: 新增缺省注册设备
     *
     * @param id              ID
     * @param param           人员注册参数
     * @param context         上下文
     * @param isBindAppDevice 是否绑定设备应用
     * @throws ServiceException 服务异常
     */
    public void batchInsertPersonRegistryDevice(String id, AddPersonRegistryParam param, LansatecCallContext context, Boolean isBindAppDevice) throws ServiceException {
        // 1.若有注册设备 保存缺省注册设备
        if (!CollectionUtils.isEmpty(param.getDeviceCodeList())) {
            // Only reached when device codes were given; with no codes nothing is inserted and no
            // binding is attempted.
            List<PersonRegistryDevice> deviceList = Lists.newArrayListWithCapacity(param.getDeviceCodeList().size());
            param.getDeviceCodeList().forEach(deviceCode -> {
                PersonRegistryDevice device = new PersonRegistryDevice();
                device.setId(uuidSerial.uuid());
                device.setRegistryId(id);
                device.setDeviceCode(deviceCode);
                deviceList.add(device);
            });
            // Link rows are stored before binding, so a later binding failure does not remove
            // them.
            this.personRegistryDeviceMapper.batchInsert(deviceList);
            // 2.绑定设备应用
            if (isBindAppDevice) {
                // isBindAppDevice must be non-null because it is unboxed. getApplicationId returns
                // an empty string when no application is found, and bindApplicationDevice then
                // does nothing. The boolean result of the bind is not checked here.
                bindApplicationDevice(getApplicationId(param.getBusinessId()), getDeviceIdList(deviceList, param.getBusinessId(), context));
            }
        }
    }


    /**
     * 名称: 修改缺省注册设备
     * 描述: 修改缺省注册设备
     *
     * @param param           人员注册参数
     * @param context         上下文
     * @param isBindAppDevice 是否绑定设备应用
     * @throws ServiceException 服务异常
     */
    public void batchUpdatePersonRegistryDevice(AddPersonRegistryParam param, LansatecCallContext context, Boolean isBindAppDevice) throws ServiceException {
        // 1.查询当前人员注册配置下的注册设备列表
        List<PersonRegistryDevice> dbDeviceList = personRegistryDeviceMapper.select(param.getId(), null);
        // Stays null when the request has no device codes; getDeviceIdList then returns an empty
        // list, so step 4 only unbinds.
        List<PersonRegistryDevice> deviceList = null;
        // 2.再删除人员注册配置下的注册设备列表
        personRegistryDeviceMapper.delete(param.getId(), null);
        // 3.批量增加缺省注册设备
        if (!CollectionUtils.isEmpty(param.getDeviceCodeList())) {
            // New link rows reuse param's id as registry id, replacing the set deleted in step 2.
            deviceList = Lists.newArrayListWithCapacity(param.getDeviceCodeList().size());
            for (String deviceCode : param.getDeviceCodeList()) {
                PersonRegistryDevice device = new PersonRegistryDevice();
                device.setId(uuidSerial.uuid());
                device.setRegistryId(param.getId());
                device.setDeviceCode(deviceCode);
                deviceList.add(device);
            }
            // After the delete and this insert, the stored devices equal the request's codes
            // exactly.
            this.personRegistryDeviceMapper.batchInsert(deviceList);
        }
        // 4.先解绑已绑定的设备应用关系 再重新绑定设备应用关系
        if (isBindAppDevice) {
            // Uses dbDeviceList, read before the delete, so the previously linked devices can
            // still be found and unbound. Example: old {A,B} and new {B,C} unbind A and B, then
            // bind B and C. B ends up bound again if both calls succeed. The application id is
            // looked up separately for each call.
            unbindAppicationDevice(getApplicationId(param.getBusinessId()), getDeviceIdList(dbDeviceList, param.getBusinessId(), context));
            // Binds the ids of the new device list; bind and unbind results are both ignored.
            bindApplicationDevice(getApplicationId(param.getBusinessId()), getDeviceIdList(deviceList, param.getBusinessId(), context));
        }
    }

    /**
     * 名称: 校验组织
     * 描述: 校验组织关联关系
     *
     * @param param 人员注册配置参数
     * @throws ServiceException 服务异常
     */
    public void validateOrg(AddPersonRegistryParam param) throws ServiceException {
        // A blank id string means no default organizations and skips the check entirely.
        if (StringUtils.isNotBlank(param.getOrganizationIds())) {
            // The comma-separated ids are looked up only within the request's tenant, so ids of
            // other tenants are not found.
            List<Organization> dbOrganizationList = imgStoreOrganizationMapper.getOrgByIds(Arrays.asList(param.getOrganizationIds().split(",")), param.getBusinessId());
            // Passes only if one organization comes back per listed id. Example: "o1,o2" with only
            // o1 found in the tenant gives 1 ≠ 2, so error 53014512 is thrown.
            if (CollectionUtils.isEmpty(dbOrganizationList) || dbOrganizationList.size() != param.getOrganizationIds().split(",").length) {
                logger.warn("注册默认组织不属于该租户,注册默认组织列表:[{}]", param.getOrganizationIds());
                throw new ServiceException("53014512", getMessage("53014512"));
            }
        }
    }

    /**
     * 名称: 校验标签
     * 描述: 校验标签关联关系
     *
     * @param param 人员注册配置
     * @throws ServiceException 服务异常
     */
    public void validateLabel(AddPersonRegistryParam param) throws ServiceException {
        // Blank label ids skip the check, mirroring validateOrg.
        if (StringUtils.isNotBlank(param.getLabelIds())) {
            // Lookup is restricted to the request's tenant; note the argument order differs from
            // getLabelByIds used in setLabel.
            List<Label> dbLabelList = imgStoreLabelMapper.selectByIds(param.getBusinessId(), Arrays.asList(param.getLabelIds().split(",")));
            // Passes only if the returned label count equals the count of comma-separated ids;
            // otherwise error 53014513.
            if (CollectionUtils.isEmpty(dbLabelList) || dbLabelList.size() != param.getLabelIds().split(",").length) {
                logger.warn("注册默认标签不属于该租户,注册默认标签列表:[{}]", param.getLabelIds());
                throw new ServiceException("53014513", getMessage("53014513"));
            }
        }
    }


    /**
     * 名称: 校验设备
     * 描述: 校验设备关联关系
     *
     * @param param   人员注册配置
     * @param context 上下文
     * @throws ServiceException 服务异常
     */
    public void validateDevice(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // An absent or empty device list skips the remote check.
        if (!CollectionUtils.isEmpty(param.getDeviceCodeList())) {
            // 校验该租户下是否存在当前设备
            CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
            coreDeviceQueryParam.setBusinessId(param.getBusinessId());
            coreDeviceQueryParam.setDeviceCodes(param.getDeviceCodeList());
            // Asks the atomic device service for the tenant's devices matching the requested
            // codes.
            LansatecResult<List<AtomicDeviceGetResult>> deviceGetResult = atomicDeviceService.list(coreDeviceQueryParam, context);
            // The success flag is not consulted: a missing or short data list means at least one
            // code is not in the tenant, giving error 53014514.
            if (CollectionUtils.isEmpty(deviceGetResult.getData()) || deviceGetResult.getData().size() != param.getDeviceCodeList().size()) {
                logger.warn("设备不属于该租户,设备列表:[{}]", param.getDeviceCodeList());
                throw new ServiceException("53014514", getMessage("53014514"));
            }
        }
    }

    /**
     * 名称: 获取当前缺省注册设备的设备ID集合
     * 描述: 获取当前缺省注册设备的设备ID集合
     *
     * @param deviceList 缺省注册设备集合
     * @param businessId 租户ID
     * @param context    上下文
     * @return 设备ID集合
     * @throws ServiceException 服务异常
     */
    public List<String> getDeviceIdList(List<PersonRegistryDevice> deviceList, String businessId, LansatecCallContext context) throws ServiceException {
        // Null or empty input, and a failed remote call, both yield a new empty list, so callers
        // never receive null.
        if (!CollectionUtils.isEmpty(deviceList)) {
            // Extracts the deviceCode property from each link row by property name.
            List<String> deviceCodeList = Collections3.extractToList(deviceList, "deviceCode");
            CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
            coreDeviceQueryParam.setBusinessId(businessId);
            coreDeviceQueryParam.setDeviceCodes(deviceCodeList);
            LansatecResult<List<AtomicDeviceGetResult>> deviceGetResult = atomicDeviceService.list(coreDeviceQueryParam, context);
            if (deviceGetResult.isSuccess()) {
                // Returns the device ids in the order the service reports them; codes the service
                // does not find are simply absent.
                return Collections3.extractToList(deviceGetResult.getData(), "id");
            }
        }
        return Lists.newArrayList();
    }

    /**
     * 名称: 校验注册设备
     * 描述: 校验该注册设备是否未开启人员注册(若未开启则不允许进行人员注册-注册设备与人员注册配置是否有关联关系判断)
     *
     * @param param          人员注册参数
     * @param personRegistry 当前人员注册配置
     * @throws ServiceException 服务异常
     */
    public void validateDevice(QueryPersonRegistryParam param, PersonRegistry personRegistry) throws ServiceException {
        // The check only runs when the query names a device; personRegistry must be non-null.
        if (StringUtils.isNotBlank(param.getDeviceCode())) {
            // A closed registration rejects any device with error 53014518 before the link table
            // is consulted.
            if (Objects.equals(personRegistry.getStatus(), StatusEnum.CLOSE.getValue())) {
                logger.warn("该设备未开启注册,租户ID:[{}],设备Code:[{}]", personRegistry.getBusinessId(), param.getDeviceCode());
                throw new ServiceException("53014518", getMessage("53014518"));
            }
            // Looks for a link between this configuration and exactly this one device code.
            List<PersonRegistryDevice> dbPersonRegistryDeviceList = personRegistryDeviceMapper.select(personRegistry.getId(), Arrays.asList(param.getDeviceCode()));
            if (CollectionUtils.isEmpty(dbPersonRegistryDeviceList)) {
                logger.warn("该设备未注册,租户ID:[{}],设备Code:[{}]", personRegistry.getBusinessId(), param.getDeviceCode());
                // No link means the device is not a registration device of this configuration:
                // error 53014519.
                throw new ServiceException("53014519", getMessage("53014519"));
            }
        }
    }

    /**
     * 名称: 设置人员注册配置的默认组织集合
     * 描述: 设置人员注册配置的默认组织集合
     *
     * @param personRegistry 人员注册配置
     * @param result         当前返回对象
     * @return 含有默认组织的返回对象
     */
    public PersonRegistryResult setOrg(PersonRegistry personRegistry, PersonRegistryResult result) {
        // With blank organization ids the result is returned untouched, leaving its organization
        // list as it was.
        if (StringUtils.isNotBlank(personRegistry.getOrganizationIds())) {
            // Ids not found in the tenant are left out, so the list can be shorter than the stored
            // id string.
            List<Organization> dbOrgList = imgStoreOrganizationMapper.getOrgByIds(Arrays.asList(personRegistry.getOrganizationIds().split(",")), personRegistry.getBusinessId());
            List<OrganizationResult> orgResultList = Lists.newArrayListWithCapacity(dbOrgList.size());
            dbOrgList.forEach(dbOrg -> {
                OrganizationResult orgResult = new OrganizationResult();
                orgResult.setId(dbOrg.getId());
                orgResult.setName(dbOrg.getName());
                orgResultList.add(orgResult);
            });
            // The passed result is modified in place and the same object is returned.
            result.setOrganizationList(orgResultList);
        }
        return result;
    }

    /**
     * 名称: 设置人员注册配置的默认标签集合
     * 描述: 设置人员注册配置的默认标签集合
     *
     * @param personRegistry 人员注册配置
     * @param result         当前返回对象
     * @return 含有默认标签的返回对象
     */
    public PersonRegistryResult setLabel(PersonRegistry personRegistry, PersonRegistryResult result) {
        // Same pattern as setOrg, for labels: blank ids leave the result unchanged.
        if (StringUtils.isNotBlank(personRegistry.getLabelIds())) {
            // Looks up by ids and tenant; only labels found contribute an id and name pair.
            List<Label> dbLabelList = imgStoreLabelMapper.getLabelByIds(Arrays.asList(personRegistry.getLabelIds().split(",")), personRegistry.getBusinessId());
            List<LabelResult> labelResultList = Lists.newArrayListWithCapacity(dbLabelList.size());
            dbLabelList.forEach(dbLabel -> {
                LabelResult labelResult = new LabelResult();
                labelResult.setId(dbLabel.getId());
                labelResult.setName(dbLabel.getName());
                labelResultList.add(labelResult);
            });
            // Mutates and returns the caller's result object.
            result.setLabelList(labelResultList);
        }
        return result;
    }

    /**
     * 名称: 根据业务码和租户id获取应用
     * 描述: 根据业务码和租户id获取应用
     *
     * @param businessId 租户id
     * @return 应用id
     */
    public String getApplicationId(String businessId) {
        // Queries applications by tenant and the injected service code.
        ApplicationQueryParam queryParam = new ApplicationQueryParam();
        queryParam.setBusinessId(businessId);
        queryParam.setServiceCode(serviceCode);
        LansatecResult<List<ApplicationResult>> result = applicationFeignClient.query(queryParam);
        if (result.isSuccess() && !CollectionUtils.isEmpty(result.getData())) {
            // When several applications match, the first one returned is used.
            return result.getData().get(0).getId();
        }
        // An empty string, not null, signals failure or no match; the bind and unbind methods
        // treat blank as no work.
        return "";
    }

    /**
     * 名称: 绑定设备
     * 描述: 绑定设备
     *
     * @param application  应用id
     * @param deviceIdList 设备id
     * @return 绑定结果
     * @throws ServiceException 服务异常
     */
    public Boolean bindApplicationDevice(String application, List<String> deviceIdList) throws ServiceException {
        // Counts successful calls; each device is sent in its own remote call, in list order.
        AtomicInteger successCount = new AtomicInteger();
        // A blank application or empty id list makes the method return true without any remote
        // call.
        if (!StringUtils.isBlank(application) && !CollectionUtils.isEmpty(deviceIdList)) {
            CoreAppDeviceAddParam param = null;
            for (String deviceId : deviceIdList) {
                param = new CoreAppDeviceAddParam();
                param.setApplicationId(application);
                param.setDeviceId(deviceId);
                LansatecResult<Boolean> result = deviceAppFeignClient.addAppDevice(param);
                // A failed add is counted as a miss, not thrown, so the remaining devices are
                // still tried.
                if (result.isSuccess()) {
                    successCount.getAndIncrement();
                }
            }
            // True only if every call succeeded. Example: 3 ids with 2 successes gives 2 ≠ 3, so
            // false.
            return Objects.equals(successCount.get(), deviceIdList.size());
        } else {
            return true;
        }

    }

    /**
     * 名称: 解绑设备
     * 描述: 解绑设备
     *
     * @param application  应用id
     * @param deviceIdList 设备id
     * @return 解绑结果
     * @throws ServiceException 服务异常
     */
    public Boolean unbindAppicationDevice(String application, List<String> deviceIdList) throws ServiceException {
        // Mirror of bindApplicationDevice using the delete call, with one request per device id.
        AtomicInteger successCount = new AtomicInteger();
        if (!StringUtils.isBlank(application) && !CollectionUtils.isEmpty(deviceIdList)) {
            CoreAppDeviceParam param = null;
            for (String deviceId : deviceIdList) {
                param = new CoreAppDeviceParam();
                param.setApplicationId(application);
                param.setDeviceId(deviceId);
                LansatecResult<Boolean> result = deviceAppFeignClient.deleteAppDevice(param);
                // Failures are only counted; the loop continues with the next device.
                if (result.isSuccess()) {
                    successCount.getAndIncrement();
                }
            }
            // True only when every unbind succeeded; the blank-application or empty-list case
            // below also returns true.
            return Objects.equals(successCount.get(), deviceIdList.size());
        } else {
            return true;
        }
    }
}
