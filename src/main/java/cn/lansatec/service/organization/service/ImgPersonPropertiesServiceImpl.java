/*
 * Keeps, for each business, the list of configurable person properties (the fields that stored
 * person records carry), plus one optimisation-switch row per business and an engine online check.
 * addOrUpdate copies incoming properties and stamps their audit fields. When the business has no
 * active rows it inserts them all; otherwise addAndUpdate diffs them against the stored list to
 * update, delete and insert rows and to clean up related person and registry data. getList falls
 * back to the template rows that init writes under a shared business id, so init must have run
 * before a new business sees defaults. getCode hands out free extension codes from a set that
 * addAndUpdate keeps up to date.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.param.EngineListParam;
import cn.lansatec.client.organization.personimg.param.AddImgPersonProParam;
import cn.lansatec.client.organization.personimg.param.ImgPersonProParam;
import cn.lansatec.client.organization.personimg.param.SwitchParam;
import cn.lansatec.client.organization.personimg.result.ImgPersonProGetResult;
import cn.lansatec.client.organization.personimg.service.ImgStorePersonPropertiesService;
import cn.lansatec.client.organization.result.EngineListResult;
import cn.lansatec.client.organization.result.EngineResult;
import cn.lansatec.client.organization.result.PersonProListResult;
import cn.lansatec.client.organization.result.PersonPropertiesSwitchResult;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.serial.UUIDSerial;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.PersonRegistryDTO;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.PersonPropertiesSwitch;
import cn.lansatec.data.organization.entity.PersonRegistry;
import cn.lansatec.data.organization.entity.PersonRegistryProperties;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonPropertiesMapper;
import cn.lansatec.data.organization.mapper.PersonPropertiesSwitchMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryMapper;
import cn.lansatec.data.organization.mapper.PersonRegistryPropertiesMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.service.feign.PineappleEngineClient;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springside.modules.utils.Collections3;

/**
 * Holds no per-call state beyond injected collaborators and one configured port; every method
 * takes its business id and caller from its arguments.
 */
@Service
public class ImgPersonPropertiesServiceImpl extends AbstractImagStoreService implements ImgStorePersonPropertiesService {

    /**
     * Reads and writes property definition rows, queried through example records that carry a
     * business id and a status.
     */
    @Resource
    private ImgStorePersonPropertiesMapper personPropertiesMapper;
    /**
     * Used to check whether the business has live persons and to remove a deleted property's data
     * from person records.
     */
    @Resource
    private ImgStorePersonMapper imgStorePersonMapper;
    /**
     * Looked up only while deleting properties, to find the registry whose property links must be
     * dropped.
     */
    @Resource
    private PersonRegistryMapper personRegistryMapper;

    /**
     * Holds at most the one switch row per business that saveParam writes after deleting the old
     * one.
     */
    @Resource
    private PersonPropertiesSwitchMapper personPropertiesSwitchMapper;

    /**
     * Links between a registry and property ids; rows here are removed when their property is
     * deleted.
     */
    @Resource
    private PersonRegistryPropertiesMapper personRegistryPropertiesMapper;

    /**
     * Queried by engineStatus for the engine list and each engine's host and online flag.
     */
    @Resource
    private PineappleEngineClient pineappleEngineClient;

    /**
     * Supplies ids for switch rows; property rows get their ids from LansatecDateUtils.getUUID
     * instead.
     */
    @Resource
    private UUIDSerial uuidSerial;

    /**
     * Compared with the text after the colon in each engine host; when blank, engineStatus always
     * reports offline.
     */
    @Value("${revision.engine.port}")
    private String revisionEnginePort;

    /**
     * Saves the whole property list for one business. The business id is the caller's company
     * unless the param carries a non-blank one. Names must be unique within the request, and a
     * null or empty list returns success without touching the database.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> addOrUpdate(AddImgPersonProParam param, LansatecCallContext context) throws ServiceException {
        // Collects names only to detect repeats; a null name counts once like any other value.
        Set<String> nameMap = new HashSet<>();
        String businessId = context.getCompany().getCompanyId();
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        }
        // Recorded as both creator and last updater of the rows built below.
        String caller = context.getUser().getCaller();
        List<ImgPersonProParam> properties = param.getProperties();
        List<ImgStorePersonProperties> newList = new ArrayList<>();
        //添加或更新
        if (properties != null && properties.size() > 0) {
            for (ImgPersonProParam property : properties) {
                nameMap.add(property.getName());
                ImgStorePersonProperties personProperty = BeanCopyUtils.copyProperties(property, ImgStorePersonProperties.class);
                personProperty.setBusinessId(businessId);
                // A create time already sent with an existing row is kept, so saving it again does
                // not reset its creation audit; only rows without one get now and the caller.
                if (personProperty.getCreateTime() == null) {
                    personProperty.setCreateTime(System.currentTimeMillis());
                    personProperty.setCreateUserId(caller);
                }
                // The update stamp is refreshed on every row, whether or not its content changed.
                personProperty.setLastUpdateTime(System.currentTimeMillis());
                personProperty.setLastUpdateUserId(caller);
                newList.add(personProperty);
            }
            // Example: names [A, B, A] give a set of size 2, which is less than 3, so this throws
            // before any database write.
            if (nameMap.size() < properties.size()) {
                throw new ServiceException("53004117", getMessage("53004117"));
            }
        } else {
            // An empty request cannot clear a business's properties; it reports success and
            // changes nothing.
            return LansatecResult.success(Boolean.TRUE);
        }
        ImgStorePersonProperties record = new ImgStorePersonProperties();
        record.setBusinessId(businessId);
        record.setStatus(0);
        // Only active rows (status 0) of this business take part in the comparison below.
        List<ImgStorePersonProperties> listFromDB = personPropertiesMapper.select(record);
        // First save for this business: every incoming row is inserted with a fresh id and status
        // 0, whatever id it carried. Blank codes become ext1, ext2 and so on in request order, and
        // the counter moves only on blank codes, so codes [blank, "name", blank] become ext1,
        // name, ext2.
        if (listFromDB == null || listFromDB.size() == 0) {
            String code = "ext";
            int i = 1;
            for (ImgStorePersonProperties personProperties : newList) {
                personProperties.setId(LansatecDateUtils.getUUID());
                personProperties.setStatus(0);
                if (StringUtils.isBlank(personProperties.getCode())) {
                    personProperties.setCode(code + (i++));
                }
                personPropertiesMapper.insertSelective(personProperties);
            }
            return LansatecResult.success(Boolean.TRUE);
        } else {
            // Existing configuration is diffed against the request rather than overwritten.
            return addAndUpdate(newList, listFromDB, context, businessId);
        }
    }

    /**
     * Returns the business's active rows, or the template rows when it has none. hasAccount false
     * tells the caller that the list is the template and not the business's own.
     */
    @Override
    public LansatecResult<PersonProListResult> getList(String businessId) throws ServiceException {
        PersonProListResult result = new PersonProListResult();
        ImgStorePersonProperties record = new ImgStorePersonProperties();
        record.setBusinessId(businessId);
        record.setStatus(0);
        List<ImgStorePersonProperties> listFromDB = personPropertiesMapper.select(record);
        boolean hasAccount = true;
        //如果没有配置则查询系统初始值返回
        if (listFromDB == null || listFromDB.size() == 0) {
            hasAccount = false;
            // The same example record is reused with the template business id and the template
            // status constant.
            record.setBusinessId("lansatec");
            record.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
            listFromDB = personPropertiesMapper.select(record);
            for (ImgStorePersonProperties personProperties : listFromDB) {
                // With id and business id cleared, a template list sent back unchanged through
                // addOrUpdate reaches its first-save path, which gives each row a new id and the
                // caller's business id.
                personProperties.setId(null);
                personProperties.setStatus(null);
                personProperties.setHasSysAccount(null);
                personProperties.setBusinessId(null);
            }
        }
        // Copies whatever rows were found; an empty template gives an empty list rather than an
        // error.
        List<ImgPersonProGetResult> returnList = BeanCopyUtils.copy(listFromDB, ImgPersonProGetResult.class);
        result.setProperties(returnList);
        result.setHasAccount(hasAccount);
        return LansatecResult.success(result);
    }

    /**
     * Replaces the shared template. Every current template row is retired with status 1 and a
     * fresh audit stamp. New template rows are then inserted, taken from the param when it has
     * properties and otherwise from twelve built-in defaults with orderNum 1 to 12.
     */
    public LansatecResult<Boolean> init(AddImgPersonProParam param, LansatecCallContext lansatecContext) throws ServiceException {
        //把初始的都置为无用
        ImgStorePersonProperties record = new ImgStorePersonProperties();
        record.setBusinessId("lansatec");
        record.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
        List<ImgStorePersonProperties> select = personPropertiesMapper.select(record);
        // Retired rows keep their data and ids; they are updated, not deleted.
        if (select != null && select.size() > 0) {
            for (ImgStorePersonProperties personProperties : select) {
                personProperties.setStatus(1);
                personProperties.setLastUpdateTime(System.currentTimeMillis());
                personProperties.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                personPropertiesMapper.updateByPrimaryKeySelective(personProperties);
            }
        }
        List<ImgPersonProParam> properties = param.getProperties();
        List<ImgStorePersonProperties> personProperties = new ArrayList<ImgStorePersonProperties>();
        if (properties != null && properties.size() > 0) {
            // Supplied rows are copied and then forced onto the template business id and status,
            // with hasDefault 1 and hasRequired and hasSysAccount 0. Their ids are always
            // replaced, while codes, names and order numbers come from the param as given.
            personProperties = BeanCopyUtils.copy(properties, ImgStorePersonProperties.class);
            for (ImgStorePersonProperties personProperty : personProperties) {
                personProperty.setId(LansatecDateUtils.getUUID());
                personProperty.setCreateTime(System.currentTimeMillis());
                personProperty.setCreateUserId(lansatecContext.getUser().getCaller());
                personProperty.setLastUpdateTime(System.currentTimeMillis());
                personProperty.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                personProperty.setBusinessId("lansatec");
                personProperty.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
                personProperty.setHasDefault(1);
                personProperty.setHasRequired(0);
                personProperty.setHasSysAccount(0);
                personPropertiesMapper.insertSelective(personProperty);
            }
        } else {
            // The built-in rows share the same status and flags (hasDefault 1, hasSysAccount 0,
            // hasRequired 0). They differ only in code, name, type, order, reminder and
            // hasSysAccountAvailable, which is 1 only for userName, phone, email and personCode.
            ImgStorePersonProperties personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("name")
                    .setName("人员姓名")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(1)
                    .setReminder("请输入人员姓名").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            // From here on each builder call reuses the same variable; every row is inserted
            // before the variable is reassigned.
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("userName")
                    .setName("用户名")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(1)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(2)
                    .setReminder("请输入用户名").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("phone")
                    .setName("手机号码")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(1)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(3)
                    .setReminder("请输入手机号码").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("email")
                    .setName("邮箱")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(1)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(4)
                    .setReminder("请输入邮箱").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("personCode")
                    .setName("工号")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(1)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(5)
                    .setReminder("请输入工号").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            // Type 2 is used only for the organisation and label entries, unlike the type 1 text
            // entries around them.
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("organizationIds")
                    .setName("所属机构")
                    .setType((short) 2)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(6)
                    .setReminder("请选择所属机构").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("labelIds")
                    .setName("人员标签")
                    .setType((short) 2)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(7)
                    .setReminder("请选择人员标签").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("icCardNo")
                    .setName("IC卡号")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(8)
                    .setReminder("请输入IC卡号").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("icCardType")
                    .setName("IC卡类型")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(9)
                    .setReminder("请输入IC卡类型").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            // Type 4 is used only for the two picture entries, comparePicture and showPicture.
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("comparePicture")
                    .setName("注册照")
                    .setType((short) 4)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(10)
                    .setReminder("请上传人员高清正面照用作AI比对").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("welcome")
                    .setName("欢迎语")
                    .setType((short) 1)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(11)
                    .setReminder("请输入欢迎语").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
            personPropertyinit = ImgStorePersonProperties.getBuilder()
                    .setId(LansatecDateUtils.getUUID())
                    .setBusinessId("lansatec")
                    .setCode("showPicture")
                    .setName("展示照")
                    .setType((short) 4)
                    .setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS)
                    .setHasDefault(1)
                    .setHasSysAccount(0)
                    .setHasSysAccountAvailable(0)
                    .setHasRequired(0)
                    .setCreateTime(System.currentTimeMillis())
                    .setCreateUserId(lansatecContext.getUser().getCaller())
                    .setLastUpdateTime(System.currentTimeMillis())
                    .setLastUpdateUserId(lansatecContext.getUser().getCaller())
                    .setOrderNum(12)
                    .setReminder("请上传展示照").bulid();
            personPropertiesMapper.insertSelective(personPropertyinit);
        }
        // Returns TRUE on every path; failures surface only as exceptions from the mapper.
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Diffs the request against the stored active rows. It first validates new names and newly
     * required flags. Then it updates rows equal to stored ones, deletes unmatched stored rows
     * that are not defaults together with their person data and registry links, and inserts the
     * remaining rows with newly drawn extension codes.
     */
    private LansatecResult<Boolean> addAndUpdate(List<ImgStorePersonProperties> newList, List<ImgStorePersonProperties> listFromDB, LansatecCallContext context, String businessId) throws ServiceException {
        //查询该空间人员个数
        ImgStorePersonQueryDto record = new ImgStorePersonQueryDto();
        record.setBusinessId(businessId);
        record.setStatus((short) 0);
        record.setIsDel((short) 0);
        // Only whether this list is empty matters: it covers active, undeleted persons of the
        // business.
        List<ImgStorePerson> gets = imgStorePersonMapper.gets(record);
        Set<String> codeSet = new HashSet<>();
        Set<String> defaultSet = new HashSet<>();
        List<ImgStorePersonProperties> dbRequiredList = new ArrayList<>();
        List<ImgStorePersonProperties> newRequiredList = new ArrayList<>();
        for (ImgStorePersonProperties personProperties : listFromDB) {
            // Seeds codeSet with every stored extension code so getCode will not hand one out
            // twice.
            if (personProperties.getCode() != null && personProperties.getCode().startsWith("ext")) {
                codeSet.add(personProperties.getCode());
            }
            //设置默认字段集合
            if (personProperties.getHasDefault() != null && personProperties.getHasDefault() == 1) {
                defaultSet.add(personProperties.getName());
            }
            if (personProperties.getHasRequired() != null && personProperties.getHasRequired() == 1) {
                dbRequiredList.add(personProperties);
            }
        }
        String newAccountCode = "";
        for (ImgStorePersonProperties personProperties : newList) {
            // A blank id marks a row as new; rows with ids skip the name check.
            if (StringUtils.isBlank(personProperties.getId())) {
                //新增字段不能与已有字段重名
                if (!defaultSet.add(personProperties.getName())) {
                    throw new ServiceException("53014811", getMessage("53014811"));
                }
            }
            if (personProperties.getHasRequired() != null && personProperties.getHasRequired() == 1) {
                newRequiredList.add(personProperties);
            }
        }
        // removeAll uses ImgStorePersonProperties.equals. What is left are required rows with no
        // equal stored required row; for example stored [A] and requested [A, B] leave [B]. With
        // any live person present this throws before any write.
        newRequiredList.removeAll(dbRequiredList);
        if (newRequiredList.size() > 0) {
            if (gets.size() > 0) {
                throw new ServiceException("53014812", getMessage("53014812"));
            }
        }
        // A copy keeps newList intact. After retainAll it holds the incoming rows equal to a
        // stored row, and each is updated by primary key with status forced to 0 and a fresh audit
        // stamp.
        List<ImgStorePersonProperties> tempNew = new ArrayList<>(newList);
        //相同的记录,更新相同记录的,明确status=0
        tempNew.retainAll(listFromDB);
        if (tempNew != null && tempNew.size() > 0) {
            for (ImgStorePersonProperties personProperties : tempNew) {
                personProperties.setStatus(0);
                personProperties.setLastUpdateUserId(context.getUser().getCaller());
                personProperties.setLastUpdateTime(System.currentTimeMillis());
                personPropertiesMapper.updateByPrimaryKeySelective(personProperties);
            }
        }
        // What remains in listFromDB are the stored rows that the request no longer contains.
        listFromDB.removeAll(tempNew);
        List<String> deletePropertyList = Lists.newArrayListWithCapacity(listFromDB.size());
        //剩余的要删除的
        if (listFromDB != null && listFromDB.size() > 0) {
            for (ImgStorePersonProperties personProperties : listFromDB) {
                // Only rows with a non-null hasDefault other than 1 are deleted; rows with
                // hasDefault 1 or null stay in place.
                if (personProperties.getHasDefault() != null && personProperties.getHasDefault() != 1) {
                    personPropertiesMapper.delete(personProperties);
                    // Freeing the code lets getCode reuse it for rows inserted later in this same
                    // call.
                    codeSet.remove(personProperties.getCode());//去除扩展字段占用
                    deletePropertyList.add(personProperties.getId());
                    // listFromDB was selected by this same businessId, so the value used for the
                    // registry lookup below does not change.
                    businessId = personProperties.getBusinessId();
                    String codeProperty = personProperties.getCode();
                    // Clears the deleted property's values from person data, matched by business
                    // id and property code.
                    imgStorePersonMapper.removePropertyByBusinessIdAndCode(businessId, codeProperty);
                }
            }
        }

        // 人员注册配置是否为删除的对象
        if (!CollectionUtils.isEmpty(deletePropertyList)) {
            logger.info("人员注册配置待删除的关联属性,属性主键列表:[{}]", StringUtils.join(deletePropertyList, ","));
            PersonRegistryDTO queryPersonRegistry = new PersonRegistryDTO();
            queryPersonRegistry.setBusinessId(businessId);
            List<PersonRegistry> dbPersonRegistryList = personRegistryMapper.selectByCondition(queryPersonRegistry);

            if (!CollectionUtils.isEmpty(dbPersonRegistryList)) {
                List<PersonRegistryProperties> dbRegistryProperyList = personRegistryPropertiesMapper.select(dbPersonRegistryList.get(0).getId(), deletePropertyList);
                if (!CollectionUtils.isEmpty(dbRegistryProperyList)) {
                    logger.info("删除人员注册配置关联属性,注册配置表主键:[{}],属性主键列表:[{}]",
                            dbPersonRegistryList.get(0).getId(), Collections3.extractToString(dbRegistryProperyList, "personPropertyId", ","));
                    personRegistryPropertiesMapper.delete(dbPersonRegistryList.get(0).getId(), Collections3.extractToList(dbRegistryProperyList, "personPropertyId"));
                }
            }
        }
        //剩下要新增的
        newList.removeAll(tempNew);
        if (newList != null && newList.size() > 0) {
            for (ImgStorePersonProperties personProperties : newList) {
                if (StringUtils.isNotBlank(personProperties.getId())) {
                    throw new ServiceException("53004121", "新增条目id必须为空或传入id错误，请检查数据后重试");
                }
                personProperties.setId(LansatecDateUtils.getUUID());
                personProperties.setStatus(0);
                // Each insert draws a new extension code and overwrites any code the request sent;
                // null means every extension code is already in use.
                String code = getCode(codeSet);
                if (code == null) {
                    throw new ServiceException("53004116", "扩展字段已满");
                }
                personProperties.setCode(code);
                personPropertiesMapper.insertSelective(personProperties);
            }
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Walks the custom property codes in array order and returns the first one that add accepts,
     * which also reserves it in codeSet. Example: base [a, b, c] with set {a} returns b, then c on
     * the next call, then null.
     */
    private String getCode(Set<String> codeSet) {
        String[] codeBaseArray = ImageStoreConstants.getCustProperties().toArray(new String[]{});
        int i;
        for (i = 0; i < codeBaseArray.length; i++) {
            if (codeSet.add(codeBaseArray[i])) {
                return codeBaseArray[i];
            }
        }
        return null;
    }

    /**
     * Asks the engine client for all engines. A null or empty response, a result code other than
     * 0, or no rows is logged and thrown as an error. Otherwise it reports online when some
     * engine's host port equals the configured port and its online flag is set.
     */
    public LansatecResult<EngineResult> engineStatus() throws ServiceException {
        logger.info("通过分析引擎列表端口来判断通用修图引擎是否在线");
        EngineListParam engineListParam = EngineListParam.builder().build();
        EngineListResult result = pineappleEngineClient.engineList(engineListParam);
        logger.info("引擎状态查询返回结果：{}, 待查询引擎端口为{}", JSON.toJSONString(result), revisionEnginePort);
        if (!ObjectUtils.isEmpty(result) && result.getResult() == 0 && !ObjectUtils.isEmpty(result.getRows())) {
            List<EngineListResult.EngineStatus> engines = result.getRows();
            // Starts false and stays false when no port is configured or no engine matches.
            Boolean online = false;
            if (StringUtils.isNotBlank(revisionEnginePort)) {
                for (EngineListResult.EngineStatus status : engines) {
                    if (revisionEnginePort.equals(status.getHost().split(":")[1]) && status.getOnline()) {
                        online = true;
                        break;
                    }
                }
            }
            EngineResult engineResult = new EngineResult();
            engineResult.setOnline(online);
            return LansatecResult.success(engineResult);
        } else {
            logger.error("查询引擎状态异常，错误原因：{}", result == null ? null : result.getInfo());
            throw new ServiceException("53004123", getMessage("53004123"));
        }
    }

    /**
     * Replaces the switch row for the caller's company. When backgroundParam is true a background
     * object is required; when it is false any object sent is cleared before saving. Any
     * exception, mapper failures included, is logged and rethrown wrapped in a ServiceException.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> saveParam(SwitchParam param, LansatecCallContext lansatecContext) throws ServiceException {
        String businessId = lansatecContext.getCompany().getCompanyId();
        String caller = lansatecContext.getUser().getCaller();
        try {
            PersonPropertiesSwitch entry = BeanCopyUtils.copyProperties(param, PersonPropertiesSwitch.class);
            // A missing background object yields a fail result rather than an exception, and
            // nothing is written.
            if (entry.getBackgroundParam().equals(true)) {
                if (entry.getBackgroundObject() == null) {
                    return LansatecResult.fail("53004130", getMessage("53004130"));
                }
            } else {
                entry.setBackgroundObject(null);
            }
            entry.setId(uuidSerial.uuid());
            entry.setBusinessId(businessId);
            entry.setStatus((short) 0);
            entry.setCreateTime(System.currentTimeMillis());
            entry.setCreateUserId(caller);
            entry.setLastUpdateTime(System.currentTimeMillis());
            entry.setLastUpdateUserId(caller);
            // Deleting before inserting keeps one row per business for getParam's
            // selectByBusinessId to read.
            personPropertiesSwitchMapper.deleteByBusinessId(businessId);
            personPropertiesSwitchMapper.insert(entry);
            return LansatecResult.success(true);
        } catch (Exception e) {
            logger.error("保存注册图优化参数失败，原因：", e);
            throw new ServiceException(e);
        }
    }

    /**
     * Reads the company's switch row; when none exists it returns success with a null result
     * instead of failing.
     */
    public LansatecResult<PersonPropertiesSwitchResult> getParam(LansatecCallContext lansatecContext) throws ServiceException {
        String businessId = lansatecContext.getCompany().getCompanyId();
        try {
            PersonPropertiesSwitch entry = personPropertiesSwitchMapper.selectByBusinessId(businessId);
            PersonPropertiesSwitchResult result = ObjectUtils.isEmpty(entry) ?
                    null : BeanCopyUtils.copyProperties(entry, PersonPropertiesSwitchResult.class);
            return LansatecResult.success(result);
        } catch (Exception e) {
            logger.error("查询注册图优化参数失败，原因：", e);
            throw new ServiceException(e);
        }
    }
}
