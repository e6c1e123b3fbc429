/*
 * Saves and reads one company's ID-card registration settings, and builds the person-property
 * lists that registration and audit screens use. save checks the input, finds any existing record
 * by company and the CERT_REGISTRY type, and then updates or inserts it through
 * CommonPersonRegistryService inside one transaction. The read methods take the company from the
 * parameter or, if it is blank, from the call context, and load the registry record. They then
 * join the record's property bindings with the company's valid person properties.
 * getPersonPropertyList is the shared join; the single-property lookups filter its checked result
 * for the card-ID binding or a requested binding code.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.device.mgn.atomic.param.CoreDeviceQueryParam;
import cn.lansatec.client.device.mgn.atomic.result.AtomicDeviceGetResult;
import cn.lansatec.client.device.mgn.atomic.service.AtomicDeviceService;
import cn.lansatec.client.organization.common.enums.CertPropertyEnum;
import cn.lansatec.client.organization.common.enums.RegistryTypeEnum;
import cn.lansatec.client.organization.common.enums.StatusEnum;
import cn.lansatec.client.organization.service.store.param.AddPersonRegistryParam;
import cn.lansatec.client.organization.service.store.param.BindPropertyParam;
import cn.lansatec.client.organization.service.store.param.QueryPersonRegistryParam;
import cn.lansatec.client.organization.service.store.result.DeviceResult;
import cn.lansatec.client.organization.service.store.result.PersonPropertiesResult;
import cn.lansatec.client.organization.service.store.result.PersonRegistryResult;
import cn.lansatec.client.organization.service.store.service.IPersonRegistryHandler;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.entity.ImgStorePersonAudit;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.PersonRegistry;
import cn.lansatec.data.organization.entity.PersonRegistryDevice;
import cn.lansatec.data.organization.entity.PersonRegistryProperties;
import cn.lansatec.data.organization.mapper.ImgStorePersonAuditMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryDeviceMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryPropertiesMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springside.modules.utils.Collections3;

/**
 * @Description: 人证注册管理
 */
@Service("CertRegistryHandler")
public class CertRegistryHandler extends AbstractImagStoreService implements IPersonRegistryHandler{

    /**
     * Supplies the primary key for a newly inserted registry record, which its property and device
     * rows then reference.
     */
    @Resource
    private UUIDSerial uuidSerial;

    /**
     * Shared registry logic: lookup by company and type, org, label and device checks, and writing
     * registry, property and device rows.
     */
    @Resource
    private CommonPersonRegistryService commonPersonRegistryService;

    @Resource
    private AtomicDeviceService atomicDeviceService;

    /**
     * Reads the company's person properties, filtered by whatever fields are set on the query
     * entity (business, status, id).
     */
    @Resource
    private ImgStorePersonPropertiesMapper imgStorePersonPropertiesMapper;

    @Resource
    private PersonRegistryPropertiesMapper personRegistryPropertiesMapper;

    /**
     * Device rows bound to a registry, read by registry id in detail.
     */
    @Resource
    private PersonRegistryDeviceMapper personRegistryDeviceMapper;

    /**
     * Audit records whose fields are read reflectively by property code in getAuditPropertyList.
     */
    @Resource
    private ImgStorePersonAuditMapper imgStorePersonAuditMapper;



    // 修改人证注册,每个企业相同的注册类型,只能有一条
    @Override
    @LansatecParamsValidate
    @Transactional(propagation = Propagation.REQUIRED,rollbackFor = Exception.class,value = "transactionManager")
    public LansatecResult<Boolean> save(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // The company always comes from the call context and overwrites any businessId sent in the
        // parameter, so a save only ever touches the caller's own company.
        String businessId = context.getCompany().getCompanyId();
        param.setBusinessId(businessId);
        // 入参校验
        LansatecResult<Boolean> result = validateParams(param,context);
        // A failed check returns its coded failure before any row is written.
        if(!result.isSuccess()) {
            return result;
        }
        // Each company keeps at most one record per registration type. An existing record is
        // edited by putting its id onto the parameter, so update targets that row instead of
        // creating a second one.
        PersonRegistry personRegistry = commonPersonRegistryService.getByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue());
        if(null != personRegistry) {
            // 编辑
            param.setId(personRegistry.getId());
            // The results of update and insert are not inspected; save reports success once they
            // return.
            update(param,context);
        } else {
            // 新增
            insert(param,context);
        }
        return LansatecResult.success(true);
    }

    /**
     * @Description : 参数校验
     */
    private LansatecResult<Boolean> validateParams(AddPersonRegistryParam param, LansatecCallContext lansatecContext) throws ServiceException {
        // 1. 人证注册审核关闭 && 注册默认组织/标签均未配置, 异常
        if(Objects.equals(param.getDeviceStatus(), StatusEnum.CLOSE.getValue()) && StringUtils.isBlank(param.getOrganizationIds()) && StringUtils.isBlank(param.getLabelIds())) {
            // Rejected when deviceStatus is CLOSE and both defaults are blank. For example, CLOSE
            // with organizationIds "" and labelIds null fails with 53014529; either default alone
            // is enough to pass.
            logger.warn("人证注册审核关闭,注册默认组织/注册默认标签需要二选一,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
            return LansatecResult.fail("53014529", getMessage("53014529"));
        }
        // 2. 未配置身份证属性,异常
        if(CollectionUtils.isEmpty(param.getPropertyList())) {
            // An empty or null property list fails here, before the stream-based checks below run
            // on it.
            logger.warn("身份证属性未设置,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
            return LansatecResult.fail("53014525", getMessage("53014525"));
        }
        // 3. 未关联身份证号, 异常
        Optional<BindPropertyParam> optionalCardId = param.getPropertyList().stream().filter(propertyParam -> Objects.equals(propertyParam.getProperty(), CertPropertyEnum.CARD_ID.getValue())).findFirst();
        // Only the first CARD_ID entry is examined, and it must carry a non-blank bound property
        // id; the card ID binding is mandatory.
        if(!optionalCardId.isPresent() || StringUtils.isBlank(optionalCardId.get().getBindPropertyId())) {
            logger.warn("身份证号未选择关联属性,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
            return LansatecResult.fail("53014526", getMessage("53014526"));
        }
        // 4. 姓名未关联属性, 异常
        Optional<BindPropertyParam> optionalName = param.getPropertyList().stream().filter(propertyParam -> Objects.equals(propertyParam.getProperty(), CertPropertyEnum.NAME.getValue())).findFirst();
        // A NAME binding is optional, but when it is present it must be filled in and must point
        // to a valid property of this company.
        if(optionalName.isPresent()) {
            if(StringUtils.isBlank(optionalName.get().getBindPropertyId())) {
                logger.warn("姓名未正确关联属性,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
                return LansatecResult.fail("53014527", getMessage("53014527"));
            } else {
                // 姓名仅支持关联姓名属性
                ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
                queryPersonPro.setBusinessId(param.getBusinessId());
                queryPersonPro.setStatus(StatusEnum.VALID.getValue());
                queryPersonPro.setId(optionalName.get().getBindPropertyId());
                List<ImgStorePersonProperties> personPropertyList = this.imgStorePersonPropertiesMapper.select(queryPersonPro);
                // Only the first returned row is checked, and its code must equal "name". A
                // missing, invalid or other-company id returns no rows and fails.
                if(CollectionUtils.isEmpty(personPropertyList) || !Objects.equals(personPropertyList.get(0).getCode(), "name")) {
                    logger.warn("姓名未正确关联属性,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
                    return LansatecResult.fail("53014527", getMessage("53014527"));
                }
            }
        }
        // 5. 一对一关联,身份证属性和人员属性为一对一关系, 不是一对多
        Set<String> propertySet = Sets.newHashSet();
        Set<String> bindPropertySet = Sets.newHashSet();
        param.getPropertyList().forEach(propertyParam -> {
            propertySet.add(propertyParam.getProperty());
            bindPropertySet.add(propertyParam.getBindPropertyId());
        });
        // The sets drop duplicates, so a smaller set means a repeat. For example, three entries
        // where two bind "p1" give a bindPropertySet of size 2 < 3, which fails with 53014528.
        // Repeated card properties are caught the same way.
        if(propertySet.size() < param.getPropertyList().size() || bindPropertySet.size() < param.getPropertyList().size()) {
            logger.warn("身份证属性和人员属性为一对一关系，不能一对多,身份证属性:[{}]", JSON.toJSONString(param.getPropertyList()));
            return LansatecResult.fail("53014528", getMessage("53014528"));
        }

        // 6. 判断注册默认组织/注册默认标签是否存在且启用
        commonPersonRegistryService.validateOrg(param);
        commonPersonRegistryService.validateLabel(param);

        // 7. 判断关联的设备是否存在且启用
        commonPersonRegistryService.validateDevice(param,lansatecContext);
        return LansatecResult.success(true);
    }

    /**
     * @Description : 新增注册
     */
    private LansatecResult<Boolean> insert(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 1. 保存人员注册
        String id = uuidSerial.uuid();
        // The registry row is written first under the new id, and the property and device rows
        // below are keyed by that same id.
        commonPersonRegistryService.insertPersonRegistry(id,param,context);

        // 2. 保存注册人员属性
        commonPersonRegistryService.batchInsertPersonRegistryProperty(id,param);

        // 3. 保存注册设备
        commonPersonRegistryService.batchInsertPersonRegistryDevice(id,param,context,true);
        // The three write calls are not checked individually; success is returned once they all
        // complete.
        return LansatecResult.success(true);
    }

    /**
     * @Description : 编辑注册
     */
    private LansatecResult<Boolean> update(AddPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        // 1. 编辑人员注册
        commonPersonRegistryService.updatePersonRegistry(param,context);

        // 2. 编辑注册人员属性
        commonPersonRegistryService.batchUpdatePersonRegistryProperty(param);

        // 3. 编辑注册设备
        commonPersonRegistryService.batchUpdatePersonRegistryDevice(param,context,true);
        // As in insert, success is returned once the three edit calls for registry, properties and
        // device bindings finish.
        return LansatecResult.success(true);
    }

    /**
     * Builds an editable view: a template row for every CertPropertyEnum value, overlaid with the
     * stored registry, its devices and its bound properties when a record exists.
     */
    @Override
    public LansatecResult<PersonRegistryResult> detail(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        String businessId = param.getBusinessId();
        // A blank company in the query falls back to the caller's company, and the resolved value
        // is written back onto the parameter.
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }
        param.setBusinessId(businessId);

        PersonRegistryResult result = new PersonRegistryResult();
        // OPEN is the starting value; with no stored registry it is what the caller receives.
        result.setDeviceStatus(StatusEnum.OPEN.getValue());
        // One template row per CertPropertyEnum constant, carrying the enum value as bindProp, its
        // description and its sort number.
        List<PersonPropertiesResult> proResultList = Lists.newArrayListWithCapacity(CertPropertyEnum.values().length);
        PersonPropertiesResult proResult = null;
        // 初始化注册属性列表
        for (CertPropertyEnum certProperty : CertPropertyEnum.values()){
            proResult = new PersonPropertiesResult();
            proResult.setBindProp(certProperty.getValue());
            proResult.setBindPropName(certProperty.getDescription());
            proResult.setOrderNum(certProperty.getSort());
            proResultList.add(proResult);
        }
        // 注册属性列表排序
        proResultList = proResultList.stream().sorted(Comparator.comparing(PersonPropertiesResult::getOrderNum)).collect(Collectors.toList());
        // Rows are ordered by each enum's sort number, not by declaration order.
        result.setPropertyList(proResultList);

        // 根据企业代码,注册类型判断库中是否存在人证注册
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue());
        // Without a stored registry, the result keeps only the defaults and the unbound template
        // rows.
        if(null != dbPersonRegistry) {
            // Copies the stored registry's fields onto the result before the org and label details
            // are filled in.
            BeanCopyUtils.copyProperties(dbPersonRegistry,result);
            // 设置默认组织
            commonPersonRegistryService.setOrg(dbPersonRegistry,result);
            // 设置默认标签
            commonPersonRegistryService.setLabel(dbPersonRegistry,result);

            // 设置注册设备
            List<PersonRegistryDevice> dbPersonRegistryDeviceList = this.personRegistryDeviceMapper.select(dbPersonRegistry.getId(),null);
            // Device details are fetched only when device rows exist, so an empty binding skips
            // the remote call.
            if(!CollectionUtils.isEmpty(dbPersonRegistryDeviceList)){
                CoreDeviceQueryParam coreDeviceQueryParam = new CoreDeviceQueryParam();
                coreDeviceQueryParam.setBusinessId(businessId);
                // The bound device codes are gathered into one list for a single batch query to
                // the device service.
                coreDeviceQueryParam.setDeviceCodes(Collections3.extractToList(dbPersonRegistryDeviceList,"deviceCode"));
                // 查询设备详情
                LansatecResult<List<AtomicDeviceGetResult>> deviceGetResult = atomicDeviceService.list(coreDeviceQueryParam, context);
                // Only devices the device service returns appear. If it returns none, deviceList
                // is left unset rather than set to an empty list.
                if(!CollectionUtils.isEmpty(deviceGetResult.getData())){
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

            // 注册人员属性
            List<PersonRegistryProperties> dbPersonRegistryProList = this.personRegistryPropertiesMapper.select(dbPersonRegistry.getId(),null);

            // 查询企业下所有的人员属性
            ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
            // All valid properties of the company are loaded once and searched in memory for each
            // template row.
            queryPersonPro.setBusinessId(businessId);
            queryPersonPro.setStatus(StatusEnum.VALID.getValue());
            List<ImgStorePersonProperties> personPropertyList =  this.imgStorePersonPropertiesMapper.select(queryPersonPro);

            // 同步默认属性信息
                result.getPropertyList().forEach(property -> {
                // 1.同步选择的属性
                Optional<PersonRegistryProperties> registryPropertyOptional = dbPersonRegistryProList.stream().filter(personProperty -> Objects.equals(personProperty.getBindPropertyCode(), property.getBindProp())).findFirst();
                // A template row is matched to a stored binding by bind code, and then to a
                // property detail by the binding's personPropertyId. If either lookup fails, the
                // row stays as a plain template.
                if(registryPropertyOptional.isPresent()) {
                    // 同步属性详情
                    Optional<ImgStorePersonProperties> propertyOptional = personPropertyList.stream().filter(personProperty -> Objects.equals(personProperty.getId(), registryPropertyOptional.get().getPersonPropertyId())).findFirst();
                    if(propertyOptional.isPresent()) {
                        // The enum sort number is saved before the copy and restored afterwards,
                        // so the copied property fields cannot change the row's position.
                        int orderNum = property.getOrderNum();
                        BeanCopyUtils.copyProperties(propertyOptional.get(), property);
                        property.setOrderNum(orderNum);
                        property.setHasChecked(StatusEnum.CHECKED.getValue());
                    }
                }
                    // 2. 设置身份证号为唯一属性
                    if(Objects.equals(property.getBindProp(), CertPropertyEnum.CARD_ID.getValue())) {
                        // The card-ID row is marked unique whether or not a binding matched above.
                        property.setHasUnique(StatusEnum.UNIQUE.getValue());
                    }
            });

        }
        // Every path returns success; the absence of a registry shows only as defaults in the
        // result.
        return LansatecResult.success(result);
    }

    /**
     * Returns only the properties bound in the registry, after the shared service has checked the
     * request's device against that registry.
     */
    @Override
    public LansatecResult<List<PersonPropertiesResult>> getRegistryPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        String businessId = param.getBusinessId();
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }

        // 根据企业代码,注册类型判断库中是否存在人证注册
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue()).getData();

        // 校验设备
        commonPersonRegistryService.validateDevice(param,dbPersonRegistry);
        // The true flag keeps only bound properties and sets their bind codes, sort numbers and
        // the card-ID uniqueness mark.
        return LansatecResult.success(getPersonPropertyList(dbPersonRegistry,true));

    }

    /**
     * Returns the company's valid properties that are not bound in the registry, filled with
     * values from an audit record when one is named.
     */
    @Override
    public LansatecResult<List<PersonPropertiesResult>> getAuditPropertyList(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        String businessId = param.getBusinessId();
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }
        // 根据企业代码,注册类型判断库中是否存在人证注册
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue()).getData();
        // The false flag keeps unbound properties, which get no bind code or sort number here.
        List<PersonPropertiesResult> propertyList = getPersonPropertyList(dbPersonRegistry,false);

        // 设置注册审核值
        if(StringUtils.isNotBlank(param.getPersonAuditId())) {
            // Values are filled in only when an audit id is given and the record exists; otherwise
            // the properties are returned without values.
            ImgStorePersonAudit personAudit = this.imgStorePersonAuditMapper.selectByPrimaryKey(param.getPersonAuditId(),null);
            if(null != personAudit) {
                for(PersonPropertiesResult property : propertyList) {
                    // Each property code is used as a field name on ImgStorePersonAudit, so a
                    // property with code "name" reads the audit's name field.
                    Field auditField = ReflectionUtils.findField(ImgStorePersonAudit.class, property.getCode());
                    auditField.setAccessible(true);
                    Object value = ReflectionUtils.getField(auditField, personAudit);
                    // A null field value becomes an empty string, and any other value becomes its
                    // String.valueOf text.
                    property.setValue(String.valueOf(Optional.ofNullable(value).orElse("")));
                }
            }
        }
        return LansatecResult.success(propertyList);
    }

    /**
     * Splits the company's valid properties into bound or unbound ones according to the flag.
     * Bound ones also get their registry bind code, enum sort number and uniqueness mark.
     */
    private List<PersonPropertiesResult> getPersonPropertyList(PersonRegistry personRegistry,boolean isChecked){
        List<PersonRegistryProperties> dbPersonRegistryProList = this.personRegistryPropertiesMapper.select(personRegistry.getId(),null);
        // Maps each binding by personPropertyId so its bind code can be found for each property.
        // Collectors.toMap throws IllegalStateException if two bindings share one property id.
        Map<String,PersonRegistryProperties> personRegistryProMap = dbPersonRegistryProList.stream().collect(Collectors.toMap(map->map.getPersonPropertyId(),map->map));
        List<String> personProIdList = Collections3.extractToList(dbPersonRegistryProList,"personPropertyId");

        // 1. 所有可选属性
        ImgStorePersonProperties queryPersonPro = new ImgStorePersonProperties();
        queryPersonPro.setBusinessId(personRegistry.getBusinessId());
        queryPersonPro.setStatus(StatusEnum.VALID.getValue());
        // Candidates are all valid properties of the registry's company; bindings pointing to
        // properties that are not in this list are never returned.
        List<ImgStorePersonProperties> dbPersonProList = this.imgStorePersonPropertiesMapper.select(queryPersonPro);

        // 2. 根据是否选中筛选
        List<PersonPropertiesResult> proResultList = BeanCopyUtils.copy(dbPersonProList,PersonPropertiesResult.class);
        // Membership is compared with the flag. For example, with bindings {a,b} and company
        // properties {a,b,c}, true yields a and b, and false yields c.
        proResultList = proResultList.stream().filter(proResult -> personProIdList.contains(proResult.getId())==isChecked).collect(Collectors.toList());
        if(isChecked){
            proResultList.forEach(proResult -> {
                // Every property kept here has a binding, so the map lookup finds a row; the sort
                // number comes from CertPropertyEnum by that bind code.
                proResult.setBindProp(personRegistryProMap.get(proResult.getId()).getBindPropertyCode());
                proResult.setOrderNum(CertPropertyEnum.getSort(proResult.getBindProp()));
                if(Objects.equals(proResult.getBindProp(), CertPropertyEnum.CARD_ID.getValue())) {
                    proResult.setHasUnique(StatusEnum.UNIQUE.getValue());
                }
            });
        }

        // 注册属性列表排序
        proResultList = proResultList.stream().sorted(Comparator.comparing(PersonPropertiesResult::getOrderNum)).collect(Collectors.toList());
        // The list is sorted by orderNum, which comes from the enum for bound rows and from the
        // copied property data for unbound ones.
        return proResultList;
    }


    /**
     * Looks up the bound property that holds the card ID, which is the registration's unique key.
     */
    @Override
    public LansatecResult<PersonPropertiesResult> getUniqueRegistryProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        String businessId = param.getBusinessId();
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue()).getData();
        List<PersonPropertiesResult> propertyList = getPersonPropertyList(dbPersonRegistry,true);
        AtomicReference<PersonPropertiesResult> result = new AtomicReference<>();
        // The AtomicReference only serves as a holder the lambda can write to. If no card-ID
        // binding exists, the result data is null.
        propertyList.stream().filter(property -> Objects.equals(CertPropertyEnum.CARD_ID.getValue(),property.getBindProp())).findFirst().ifPresent(personPropertiesResult -> result.set(personPropertiesResult));
        return LansatecResult.success(result.get());
    }

    /**
     * Returns the bound property whose registry bind code equals the requested bindPropertyCode.
     */
    @Override
    public LansatecResult<PersonPropertiesResult> getBindProperty(QueryPersonRegistryParam param, LansatecCallContext context) throws ServiceException {
        AtomicReference<PersonPropertiesResult> result = new AtomicReference<>();
        String businessId = param.getBusinessId();
        if(StringUtils.isBlank(businessId)){
            businessId = context.getCompany().getCompanyId();
        }
        PersonRegistry dbPersonRegistry = commonPersonRegistryService.getResultByBusinessAndType(businessId,RegistryTypeEnum.CERT_REGISTRY.getValue()).getData();
        List<PersonPropertiesResult> propertyResultList = getPersonPropertyList(dbPersonRegistry,true);
        // Only the first match is taken, and data stays null when nothing matches, including when
        // the requested code is null and every bound row has a code.
        propertyResultList.stream().filter(property -> Objects.equals(property.getBindProp(),param.getBindPropertyCode())).findFirst().ifPresent(property -> result.set(property));
        return LansatecResult.success(result.get());
    }
}
