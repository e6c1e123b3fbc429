/*
 * Handles the self-registration configuration of a tenant. save checks the requested statuses,
 * selected person properties, organizations, labels and devices, then inserts or updates the
 * tenant's SELF_REGISTRY record together with its property and device rows through
 * CommonPersonRegistryService. The read methods start from the tenant's valid person properties:
 * they mark default properties as checked, mark the properties stored against the registry, and
 * sort by orderNum. detail also turns stored device codes into code/name pairs through
 * AtomicDeviceService. Every registry lookup pairs the tenant id with the SELF_REGISTRY type
 * value.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.DefaultPropertyEnum;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.common.enums.UniquePropertyEnum;
import cn.lansatec.client.organization.service.store.param.AddPersonRegistryParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.DeviceResult;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.client.organization.service.store.service.IPersonRegistryHandler;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.PersonRegistry;
import cn.lansatec.data.organization.entity.PersonRegistryDevice;
import cn.lansatec.data.organization.entity.PersonRegistryProperties;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryDeviceMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryPropertiesMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springside.modules.utils.Collections3;

/**
 * 自助注册配置处理器
 */
@Service("SelfRegistryHandler")
public class SelfRegistryHandler extends AbstractImagStoreService implements IPersonRegistryHandler {

    /**
     * Shared registry operations this handler delegates to: lookup by tenant and type,
     * org/label/device validation, and the insert and update of registry, property and device
     * rows.
     */
    @Resource
    private CommonPersonRegistryService commonPersonRegistryService;

    /**
     * Used only by detail, to resolve stored device codes into device names.
     */
    @Resource
    private AtomicDeviceService atomicDeviceService;

    @Resource
    private ImgStorePersonPropertiesMapper imgStorePersonPropertiesMapper;

    /**
     * Links a registry id to the ids of the person properties selected for it; read by detail and
     * getPersonPropertyList.
     */
    @Resource
    private PersonRegistryPropertiesMapper personRegistryPropertiesMapper;

    /**
     * Used only by detail, to read the device codes stored for the registry.
     */
    @Resource
    private PersonRegistryDeviceMapper personRegistryDeviceMapper;

    /**
     * All writes run in one transaction that rolls back on any Exception, so a failure in a later
     * insert or update step undoes the earlier ones. A validation failure is returned as a failed
     * result rather than thrown, so nothing is written in that case.
     */
    @Override
    @LansatecParamsValidate
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class, value = "transactionManager")
    public LansatecResult<Boolean> save(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // The tenant always comes from the call context and overwrites any businessId the caller
        // put in param; validation and storage both read it from param afterwards.
        String businessId = context.getCompany().getCompanyId();
        param.setBusinessId(businessId);

        // 1、校验参数
        LansatecResult<Boolean> result = validateParams(param, context);
        if (!result.isSuccess()) {
            return result;
        }

        // 2、判断是否存在自助注册配置
        PersonRegistry personRegistry = commonPersonRegistryService.getByBusinessAndType(businessId, RegistryTypeEnum.SELF_REGISTRY.getValue());
        // An existing self-registry is updated in place: its id is copied into param so the update
        // calls target that record instead of creating a second one.
        if (null != personRegistry) {
            param.setId(personRegistry.getId());
            // 3、更新自助注册配置数据
            update(param, context);
        } else {
            // 4、新增自助注册配置数据
            insert(param, context);
        }
        return LansatecResult.success(true);
    }

    /**
     * 参数校验
     */
    private LansatecResult<Boolean> validateParams(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 校验扫码注册审核开关
        if (null == param.getCodeStatus()) {
            // Only codeStatus is required here. A null deviceStatus passes, and the later CLOSE
            // comparison treats null as not closed.
            return LansatecResult.fail("53014502", getMessage("53014502"));
        }
        // 校验注册属性是否为空
        if (CollectionUtils.isEmpty(param.getPropertyIdList())) {
            return LansatecResult.fail("53014503", getMessage("53014503"));
        }
        // 校验注册属性是否皆为人员基本属性
        List<ImgStorePersonProperties> dbPersonProList = imgStorePersonPropertiesMapper.selectByIds(param.getBusinessId(), param.getPropertyIdList());
        // The query is scoped to the tenant, so every requested id must match a row for it. Any
        // size difference fails, e.g. three requested ids that match only two rows.
        if (CollectionUtils.isEmpty(dbPersonProList) || dbPersonProList.size() != param.getPropertyIdList().size()) {
            logger.warn("注册属性不属于人员基本属性,注册属性Id列表:[{}]", JSONObject.toJSONString(param.getPropertyIdList()));
            return LansatecResult.fail("53014508", getMessage("53014508"));
        }

        // 校验是否勾选了默认必选属性
        for (DefaultPropertyEnum default_property : DefaultPropertyEnum.values()) {
            Optional<ImgStorePersonProperties> requiredOptional = dbPersonProList.stream()
                    .filter(property -> default_property.getValue().equals(property.getCode())).findFirst();
            if (!requiredOptional.isPresent()) {
                logger.warn("{}未勾选,注册属性Id列表:[{}]", default_property.getDescription(), JSONObject.toJSONString(param.getPropertyIdList()));
                return LansatecResult.fail("53014511", "注册属性" + default_property.getDescription() + "必须勾选");
            }
        }

        // 当设备注册审核和扫码注册审核未同时打开时，必须勾选所有必填属性
        if (Objects.equals(param.getDeviceStatus(), StatusEnum.CLOSE.getValue()) || Objects.equals(param.getCodeStatus(), StatusEnum.CLOSE.getValue())) {
            ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
            queryPersonPro.setBusinessId(param.getBusinessId());
            queryPersonPro.setStatus(StatusEnum.VALID.getValue());
            queryPersonPro.setHasRequired(StatusEnum.REQUIRED.getValue());
            List<ImgStorePersonProperties> requiredPersonProList = imgStorePersonPropertiesMapper.select(queryPersonPro);

            if (!CollectionUtils.isEmpty(requiredPersonProList)) {
                List<String> requiredPersonProIdList = Collections3.extractToList(requiredPersonProList, "id");
                // Keeps only the selected properties whose id belongs to a required property. The
                // count must then equal the number of required properties; e.g. four required with
                // three of them selected gives 3 != 4 and fails.
                dbPersonProList = dbPersonProList.stream().filter(pro -> requiredPersonProIdList.contains(pro.getId())).collect(Collectors.toList());

                if (dbPersonProList.size() != requiredPersonProList.size()) {
                    logger.warn("设备注册审核和扫码注册审核未同时打开,有未勾选的必填属性,注册属性Id列表:[{}]", JSONObject.toJSONString(param.getPropertyIdList()));
                    return LansatecResult.fail("53014511", getMessage("53014511"));
                }
            }
        }

        // 校验组织关联
        commonPersonRegistryService.validateOrg(param);

        // 校验标签关联
        commonPersonRegistryService.validateLabel(param);

        // 校验设备关联
        commonPersonRegistryService.validateDevice(param, context);

        return LansatecResult.success(true);
    }

    /**
     * 新增自助注册配置
     */
    private LansatecResult<Boolean> insert(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // One new primary id is shared by the registry row and the property and device rows
        // inserted under it, which links them together.
        String id = getPrimaryId();
        // 1、新增注册审核配置
        commonPersonRegistryService.insertPersonRegistry(id, param, context);
        // 2、新增注册资料属性
        commonPersonRegistryService.batchInsertPersonRegistryProperty(id, param);
        // 3、新增注册设备
        commonPersonRegistryService.batchInsertPersonRegistryDevice(id, param, context, false);

        return LansatecResult.success(true);
    }

    /**
     * 更新自助注册配置
     */
    private LansatecResult<Boolean> update(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 1、更新注册审核配置
        commonPersonRegistryService.updatePersonRegistry(param, context);
        // 2、更新注册资料属性
        commonPersonRegistryService.batchUpdatePersonRegistryProperty(param);
        // 3、更新注册设备
        commonPersonRegistryService.batchUpdatePersonRegistryDevice(param, context, false);

        return LansatecResult.success(true);
    }

    /**
     * Returns every valid person property of the tenant, plus the self-registry settings when a
     * registry exists. It fails when the tenant has no valid properties, even if a registry
     * exists.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<PersonRegistryResult> detail(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 0、获取租户Id
        String businessId = param.getBusinessId();
        // A blank businessId in the query falls back to the caller's company from the context.
        if (StringUtils.isBlank(businessId)) {
            businessId = context.getCompany().getCompanyId();
        }
        PersonRegistryResult result = new PersonRegistryResult();

        // 1、查询人员基本属性
        ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
        queryPersonPro.setBusinessId(businessId);
        queryPersonPro.setStatus(StatusEnum.VALID.getValue());
        List<ImgStorePersonProperties> personPropertyList = imgStorePersonPropertiesMapper.select(queryPersonPro);
        if (CollectionUtils.isEmpty(personPropertyList)) {
            logger.warn("不存在人员属性");
            return LansatecResult.fail("53014524", getMessage("53014524"));
        }

        // 2、转换为人员基本属性结果
        List<PersonPropertiesResult> proResultList = BeanCopyUtils.copy(personPropertyList, PersonPropertiesResult.class);
        // Default properties are always shown as checked and disabled, so they appear selected and
        // locked even before any registry is saved.
        proResultList.forEach(propertyResult -> {
            if (DefaultPropertyEnum.hasProperty(propertyResult.getCode())) {
                propertyResult.setHasChecked(StatusEnum.CHECKED.getValue());
                propertyResult.setHasDisabled(StatusEnum.DISABLED.getValue());
            }
        });
        // 3、按顺序号进行排序
        proResultList = proResultList.stream().sorted(Comparator.comparing(PersonPropertiesResult::getOrderNum)).collect(Collectors.toList());
        result.setPropertyList(proResultList);

        // 4、获取自助注册审核配置
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getByBusinessAndType(businessId, RegistryTypeEnum.SELF_REGISTRY.getValue());
        if (null == dbPersonRegistry) {
            // With no registry yet, only the property list is returned, carrying nothing but the
            // default markings.
            return LansatecResult.success(result);
        }
        // copyProperties builds a new result object from the registry record, so the property list
        // set earlier is lost and has to be set again on the next line.
        result = BeanCopyUtils.copyProperties(dbPersonRegistry, PersonRegistryResult.class);
        result.setPropertyList(proResultList);
        // 5、获取组织Id
        commonPersonRegistryService.setOrg(dbPersonRegistry, result);

        // 6、获取标签值Id
        commonPersonRegistryService.setLabel(dbPersonRegistry, result);

        // 7、查询设备
        List<PersonRegistryDevice> dbPersonRegistryDeviceList = personRegistryDeviceMapper.select(dbPersonRegistry.getId(), null);
        if (!CollectionUtils.isEmpty(dbPersonRegistryDeviceList)) {
            CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
            coreDeviceQueryParam.setBusinessId(businessId);
            coreDeviceQueryParam.setDeviceCodes(Collections3.extractToList(dbPersonRegistryDeviceList, "deviceCode"));
            // Only devices that the device service returns appear in deviceList. Stored codes it
            // does not return are left out, and an empty response leaves deviceList unset.
            LansatecResult<List<AtomicDeviceGetResult>> deviceGetResult = atomicDeviceService.list(coreDeviceQueryParam, context);
            if (!CollectionUtils.isEmpty(deviceGetResult.getData())) {
                List<DeviceResult> deviceResultList = Lists.newArrayListWithCapacity(deviceGetResult.getData().size());
                deviceGetResult.getData().forEach(device -> {
                    DeviceResult deviceResult = new DeviceResult();
                    deviceResult.setDeviceCode(device.getDeviceCode());
                    deviceResult.setDeviceName(device.getDeviceName());
                    deviceResultList.add(deviceResult);
                });
                result.setDeviceList(deviceResultList);
            }
        }

        // 8、人员资料属性
        List<PersonRegistryProperties> dbPersonRegistryProList = personRegistryPropertiesMapper.select(dbPersonRegistry.getId(), null);
        // Properties stored for the registry are marked checked on top of the defaults. Their
        // hasDisabled stays unset, so unlike the defaults they can be unchecked.
        List<String> personPropertyIdList = Collections3.extractToList(dbPersonRegistryProList, "personPropertyId");
        result.getPropertyList().forEach(propertyResult -> {
            if (personPropertyIdList.contains(propertyResult.getId())) {
                propertyResult.setHasChecked(StatusEnum.CHECKED.getValue());
            }
        });

        return LansatecResult.success(result);
    }

    /**
     * Returns the properties a registrant fills in: the stored selections plus all default
     * properties, all marked checked. The device check is given the registry record before the
     * list is built.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<List<PersonPropertiesResult>> getRegistryPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 0、获取租户Id
        String businessId = param.getBusinessId();
        if (StringUtils.isBlank(businessId)) {
            businessId = context.getCompany().getCompanyId();
        }

        // 1、获取注册审核配置
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId, RegistryTypeEnum.SELF_REGISTRY.getValue()).getData();

        commonPersonRegistryService.validateDevice(param, dbPersonRegistry);

        return LansatecResult.success(getPersonPropertyList(dbPersonRegistry, true));
    }

    /**
     * Returns the valid properties that are not selected for self-registry, with default
     * properties removed as well.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<List<PersonPropertiesResult>> getAuditPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 0、获取租户Id
        String businessId = param.getBusinessId();
        if (StringUtils.isBlank(businessId)) {
            businessId = context.getCompany().getCompanyId();
        }

        // 1、获取注册审核配置
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId, RegistryTypeEnum.SELF_REGISTRY.getValue()).getData();

        return LansatecResult.success(getPersonPropertyList(dbPersonRegistry, false));
    }

    /**
     * 获取指定资料属性列表
     */
    private List<PersonPropertiesResult> getPersonPropertyList(PersonRegistry personRegistry, boolean isChecked) {
        // 1、查询人员资料属性Id列表
        List<PersonRegistryProperties> dbPersonRegistryProList = personRegistryPropertiesMapper.select(personRegistry.getId(), null);
        // These are the ids stored against this registry; the filter below compares each
        // property's id with them.
        List<String> personProIdList = Collections3.extractToList(dbPersonRegistryProList, "personPropertyId");

        // 2、获取属性列表
        ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
        queryPersonPro.setBusinessId(personRegistry.getBusinessId());
        queryPersonPro.setStatus(StatusEnum.VALID.getValue());
        List<ImgStorePersonProperties> dbPersonProList = imgStorePersonPropertiesMapper.select(queryPersonPro);

        // Two separate copies of the same rows are made: one is filtered by selection and the
        // other is reduced to the default properties.
        List<PersonPropertiesResult> proResultList = BeanCopyUtils.copy(dbPersonProList, PersonPropertiesResult.class);
        List<PersonPropertiesResult> defaultProList = BeanCopyUtils.copy(dbPersonProList, PersonPropertiesResult.class);
        // The contains result is compared with the flag, so true keeps the selected properties and
        // false keeps the unselected ones. Example: properties A (default), B and C with B stored.
        // true gives [B], then the defaults are removed and re-added, giving [A, B]. false gives
        // [A, C], then the defaults are removed, giving [C].
        proResultList = proResultList.stream().filter(proResult -> personProIdList.contains(proResult.getId()) == isChecked).collect(Collectors.toList());
        defaultProList = defaultProList.stream().filter(proResult -> DefaultPropertyEnum.hasProperty(proResult.getCode())).collect(Collectors.toList());

        // 3、标记【已勾选】和【不可取消】
        if (isChecked) {
            // defaultProList holds separate copies, so removeAll matches elements through
            // PersonPropertiesResult.equals. addAll then appends the defaults, so they are
            // included even when they are not stored for the registry.
            proResultList.removeAll(defaultProList);
            proResultList.addAll(defaultProList);
            // 3.1、全部标记为已勾选，默认属性不可取消
            proResultList.forEach(proResult -> {
                proResult.setHasChecked(StatusEnum.CHECKED.getValue());
                if (DefaultPropertyEnum.hasProperty(proResult.getCode())) {
                    proResult.setHasDisabled(StatusEnum.DISABLED.getValue());
                }
            });
        } else {
            // Default properties are dropped from the unselected list because the checked list
            // always includes them.
            proResultList.removeAll(defaultProList);
        }

        // 4、按顺序号进行排序
        proResultList = proResultList.stream().sorted(Comparator.comparing(PersonPropertiesResult::getOrderNum)).collect(Collectors.toList());
        return proResultList;
    }

    /**
     * Takes the first checked property, in orderNum order, whose code is in UniquePropertyEnum.
     * The result data is null when none matches.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<PersonPropertiesResult> getUniqueRegistryProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 0、获取租户Id
        String businessId = param.getBusinessId();
        if (StringUtils.isBlank(businessId)) {
            businessId = context.getCompany().getCompanyId();
        }

        // 1、获取注册审核配置
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId, RegistryTypeEnum.SELF_REGISTRY.getValue()).getData();

        List<PersonPropertiesResult> propertyList = getPersonPropertyList(dbPersonRegistry, true);
        // The holder lets the lambda below record the match, since a lambda cannot assign a local
        // variable.
        AtomicReference<PersonPropertiesResult> result = new AtomicReference<>();
        propertyList.stream().filter(property -> UniquePropertyEnum.hasProperty(property.getCode())).findFirst().ifPresent(personPropertiesResult -> result.set(personPropertiesResult));
        return LansatecResult.success(result.get());
    }

    @Override
    public LansatecResult<PersonPropertiesResult> getBindProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        return null;
    }
}
