/*
 * Manages organization types and the custom properties attached to each type, using mappers for
 * type rows, property rows and organization rows. Tenant writes use a business id taken from the
 * parameter or, when blank, from the caller's company, and they refuse the reserved built-in
 * business id. That reserved id instead owns a shared set of common properties (commonList, init)
 * and a default type (defaultInit). Rows are removed logically by setting status 1, and lookups of
 * types and properties filter on status 0. An edit reconciles the submitted property list with the
 * stored one by updating, soft-deleting and inserting rows, and each property of a type gets a
 * code of "ext" plus a number.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.OrganizationTypeCodeEnum;
import cn.lansatec.client.organization.param.QueryOrgTypeParam;
import cn.lansatec.client.organization.param.organization.AddOrganizationTypeParam;
import cn.lansatec.client.organization.param.organization.DelOrganizationTypeParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationTypeParam;
import cn.lansatec.client.organization.param.organization.OrganizationTypePropertyParam;
import cn.lansatec.client.organization.result.OrganizationTypeListResult;
import cn.lansatec.client.organization.result.OrganizationTypePropertyCommonResult;
import cn.lansatec.client.organization.result.OrganizationTypeResult;
import cn.lansatec.client.organization.service.OrganizationTypeService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.OrganizationTypeQueryDto;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.OrganizationType;
import cn.lansatec.data.organization.entity.OrganizationTypeProperties;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypePropertiesMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
@Primary
public class OrganizationTypeServiceImpl extends AbstractImagStoreService implements OrganizationTypeService {

    /**
     * Type rows: used for name clash checks, inserts, and the selective updates that also carry
     * soft deletes.
     */
    @Resource
    private ImgStoreOrganizationTypeMapper orgTypeMapper;

    /**
     * Property rows; each row points at its type through organizationTypeId and has a status (0
     * live, 1 removed).
     */
    @Resource
    private ImgStoreOrganizationTypePropertiesMapper orgTypePropertiesMapper;

    /**
     * Queried only for live organizations (isDel 0) of a type or under given parents, and to strip
     * a removed property code from a type's organizations.
     */
    @Resource
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    /**
     * Prefix for property codes: add numbers them ext1, ext2, ... in submitted order, and getCode
     * picks the lowest free code between ext1 and ext30.
     */
    private static final String EXT = "ext";

    /**
     * @Description 新增机构类型
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    @LansatecParamsValidate
    public LansatecResult<String> add(AddOrganizationTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException {
        // An explicit business id in the parameter wins; a null or empty one falls back to the
        // caller's company id.
        String businessId;
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = lansatecContext.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }
        // The reserved business id owns shared built-in data, so tenant-created types can never be
        // filed under it.
        if (businessId.equals("lansatec")) {
            throw new ServiceException("53003818",  getMessage("53003818"));
        }
        // A set is used despite the variable name: duplicate names collapse, so names [A, B, A]
        // give size 2 against 3 entries and the call is refused. The loop reads the list directly,
        // so it is expected to be non-null here.
        Set<String> nameMap = new HashSet<>();
        List<OrganizationTypePropertyParam> properties = param.getProperties();
        for (OrganizationTypePropertyParam propertyParam : properties) {
            nameMap.add(propertyParam.getName());
        }
        // 不允许机构类型属性名称相同
        if (nameMap.size() < properties.size()) {
            throw new ServiceException("53003805", getMessage("53003805"));
        }
        // Any live type of this business that matches the fields copied from the parameter counts
        // as a clash.
        OrganizationTypeQueryDto organizationTypeQueryDto = BeanCopyUtils.copyProperties(param, OrganizationTypeQueryDto.class);
        organizationTypeQueryDto.setStatus(0);
        organizationTypeQueryDto.setBusinessId(businessId);
        List<OrganizationType> select = orgTypeMapper.selectByCondition(organizationTypeQueryDto);
        if (!CollectionUtils.isEmpty(select)) {
            //机构类型名称已存在
            throw new ServiceException("53003803", getMessage("53003803"));
        }

        // 保存机构类型
        OrganizationType organizationType = BeanCopyUtils.copyProperties(param, OrganizationType.class);
        // This id becomes the foreign key of every property inserted below, and it is also the
        // value returned to the caller.
        String uuid = LansatecDateUtils.getUUID();
        organizationType.setId(uuid);
        organizationType.setBusinessId(businessId);
        // Timestamps are epoch milliseconds; create and update times are both set on insert.
        organizationType.setCreateTime(System.currentTimeMillis());
        organizationType.setLastUpdateTime(System.currentTimeMillis());
        organizationType.setCreateUserId(lansatecContext.getUser().getCaller());
        organizationType.setLastUpdateUserId(lansatecContext.getUser().getCaller());
        orgTypeMapper.insertSelective(organizationType);

        // 保存机构类型属性
        int index = 1;
        // An empty property list still stores the type, just without properties.
        if (!CollectionUtils.isEmpty(properties)) {
            for (OrganizationTypePropertyParam propertyParam : properties) {
                OrganizationTypeProperties property = BeanCopyUtils.copyProperties(propertyParam, OrganizationTypeProperties.class);
                property.setId(LansatecDateUtils.getUUID());
                property.setBusinessId(businessId);
                property.setOrganizationTypeId(uuid);
                property.setCreateTime(System.currentTimeMillis());
                property.setLastUpdateTime(System.currentTimeMillis());
                property.setCreateUserId(lansatecContext.getUser().getCaller());
                property.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                // Codes follow list order and start from 1 on every add, so the third submitted
                // property gets ext3.
                property.setCode(EXT + index++);
                orgTypePropertiesMapper.insertSelective(property);
            }
        }
        // Returns the new type id; the property inserts above share this transaction, so a failure
        // in any of them also undoes the type insert.
        return LansatecResult.success(uuid);
    }

    /**
     * @Description 编辑机构类型
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditOrganizationTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException {
        // Business id resolution and the reserved-id check work as in add.
        String businessId;
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = lansatecContext.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }
        if (businessId.equals("lansatec")) {
            throw new ServiceException("53003818",  getMessage("53003818"));
        }
        // Same duplicate-name rule as add, applied before anything is read from or written to the
        // database.
        Set<String> nameMap = new HashSet<>();
        List<OrganizationTypePropertyParam> properties = param.getProperties();
        for (OrganizationTypePropertyParam propertyParam : properties) {
            nameMap.add(propertyParam.getName());
        }
        if (nameMap.size() < properties.size()) {
            // 不允许机构类型属性名称相同
            throw new ServiceException("53003805", getMessage("53003805"));
        }

        // The owner check uses the stored row rather than the parameter, so a built-in type cannot
        // be edited even when the caller supplies a tenant business id; a missing row is not
        // rejected at this point.
        OrganizationType organizationTypeDB = orgTypeMapper.selectByPrimaryKey(param.getId());
        if (organizationTypeDB != null && "lansatec".equals(organizationTypeDB.getBusinessId())) {
            throw new ServiceException("53003818",  getMessage("53003818"));
        }

        // 不允许机构类型名称与其他类型相同
        OrganizationTypeQueryDto organizationTypeQuery = new OrganizationTypeQueryDto();
        // Only name, status and business id go into this query, so the clash test is by name
        // alone; matching the type being edited is allowed, which lets a rename to its own current
        // name pass.
        organizationTypeQuery.setName(param.getName());
        organizationTypeQuery.setStatus(0);
        organizationTypeQuery.setBusinessId(businessId);
        List<OrganizationType> select = orgTypeMapper.selectByCondition(organizationTypeQuery);
        if (!CollectionUtils.isEmpty(select)) {
            for (OrganizationType type : select) {
                if (!type.getId().equals(param.getId())) {
                    throw new ServiceException("53003803", getMessage("53003803"));
                }
            }
        }

        // 获取当前机构类型下是否存在机构，以及这些机构是否有下级机构
        boolean hasOrganization = false;
        boolean hasChildren = false;
        // hasOrganization records whether any live organization uses this type, and it controls
        // the required-property rules further down.
        GetsOrganizationDTO organizationDTO = new GetsOrganizationDTO();
        organizationDTO.setTypeId(param.getId());
        organizationDTO.setIsDel((short) 0);
        List<Organization> organizations = imgStoreOrganizationMapper.gets(organizationDTO);
        if (!CollectionUtils.isEmpty(organizations)) {
            hasOrganization = true;
            // The ids of those organizations become parent ids for a second query that looks for
            // any live child organization.
            List<String> parentIds = new ArrayList<>();
            for (Organization organization : organizations) {
                parentIds.add(organization.getId());
            }
            organizationDTO = new GetsOrganizationDTO();
            organizationDTO.setIsDel((short) 0);
            organizationDTO.setParentIds(parentIds);
            List<Organization> childrens = imgStoreOrganizationMapper.gets(organizationDTO);
            if (null != childrens && childrens.size() > 0) {
                hasChildren = true;
            }
        }

        // Switching the lower-level flag to 0 is refused while any organization of this type still
        // has live children; setting it to 1, or to 0 when no children exist, passes.
        if (param.getHasLowerLevel() == 0 && hasChildren) {
            throw new ServiceException("53003813", getMessage("53003813"));
        }
        // 更新机构类型

        OrganizationType organizationType = BeanCopyUtils.copyProperties(organizationTypeQuery, OrganizationType.class);
        organizationType.setId(param.getId());
        organizationType.setHasLowerLevel(param.getHasLowerLevel());
        organizationType.setLastUpdateUserId(lansatecContext.getUser().getCaller());
        organizationType.setLastUpdateTime(System.currentTimeMillis());
        orgTypeMapper.updateByPrimaryKeySelective(organizationType);

        // 更新机构类型属性
        OrganizationTypeProperties proQuery = new OrganizationTypeProperties();
        proQuery.setOrganizationTypeId(param.getId());
        proQuery.setStatus(0);
        // The live properties currently stored for this type, which the submitted list is compared
        // against.
        List<OrganizationTypeProperties> typePropertiesDB = orgTypePropertiesMapper.select(proQuery);
        if (properties != null) {
            // With no live properties stored, every submitted entry is inserted as new and
            // numbered from ext1, just as in add.
            if (CollectionUtils.isEmpty(typePropertiesDB)) {
                int index = 1;
                for (OrganizationTypePropertyParam propertyParam : properties) {
                    OrganizationTypeProperties property = BeanCopyUtils.copyProperties(propertyParam, OrganizationTypeProperties.class);
                    property.setId(LansatecDateUtils.getUUID());
                    property.setBusinessId(businessId);
                    property.setOrganizationTypeId(param.getId());
                    property.setCreateTime(System.currentTimeMillis());
                    property.setLastUpdateTime(System.currentTimeMillis());
                    property.setCreateUserId(lansatecContext.getUser().getCaller());
                    property.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                    property.setCode(EXT + index++);
                    property.setStatus(0);
                    orgTypePropertiesMapper.insertSelective(property);
                }
            } else {
                // 对比在数据库中的属性，对属性逻辑进行处理
                Map<String , OrganizationTypeProperties> DBMap = new HashMap<>();
                Set<String> codeSet = new HashSet<>();
                for (OrganizationTypeProperties organizationTypeProperties : typePropertiesDB) {
                    String code = organizationTypeProperties.getCode();
                    codeSet.add(code);
                    DBMap.put(organizationTypeProperties.getId(), organizationTypeProperties);
                }
                List<OrganizationTypeProperties> newList = BeanCopyUtils.copy(properties, OrganizationTypeProperties.class);

                // 更新数据
                List<OrganizationTypeProperties> newListCopy = new ArrayList<>(newList);
                // retainAll uses OrganizationTypeProperties.equals to keep submitted entries
                // matching a stored row; the DBMap lookup below expects each kept entry to carry
                // the id of a stored row.
                newListCopy.retainAll(typePropertiesDB);
                if (!CollectionUtils.isEmpty(newListCopy)) {
                    for (OrganizationTypeProperties organizationTypeProperties : newListCopy) {
                        // 更新前判断当前属性在机构校验情况，分别处理不同逻辑
                        if (hasOrganization && organizationTypeProperties.getHasRequired() == 1) {
                            // 数据库中该属性原为非必填时，不允许改为必填，抛出异常
                            Integer hasRequired = DBMap.get(organizationTypeProperties.getId()).getHasRequired();
                            // A stored null required flag passes, and so does a stored 1; only a
                            // stored 0 that is being raised to 1 while organizations exist is
                            // refused.
                            if (hasRequired != null && hasRequired == 0) {
                                throw new ServiceException("53003815", getMessage("53003815"));
                            }
                        }
                        // Kept rows are written from the submitted values and forced live again.
                        organizationTypeProperties.setStatus(0);
                        organizationTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        organizationTypeProperties.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                        orgTypePropertiesMapper.updateByPrimaryKeySelective(organizationTypeProperties);
                    }
                }

                // 删除数据
                typePropertiesDB.removeAll(newListCopy);
                if (!CollectionUtils.isEmpty(typePropertiesDB)) {
                    for (OrganizationTypeProperties organizationTypeProperties : typePropertiesDB) {
                        organizationTypeProperties.setStatus(1);
                        organizationTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        organizationTypeProperties.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                        orgTypePropertiesMapper.updateByPrimaryKeySelective(organizationTypeProperties);
                        // Freeing the code here, before the insert loop, lets a property added in
                        // the same call reuse it: with ext1 and ext2 stored, ext1 dropped and one
                        // property added, the new one gets ext1.
                        codeSet.remove(organizationTypeProperties.getCode());
                        String typeId = param.getId();
                        String codeProperty = organizationTypeProperties.getCode();
                        // Clears this property code from the organizations of the type, so the
                        // removed property is taken off them as well.
                        imgStoreOrganizationMapper.removePropertyByTypeIdAndCode(typeId, codeProperty);
                    }
                }

                // 新增数据
                newList.removeAll(newListCopy);
                if (!CollectionUtils.isEmpty(newList)) {
                    for (OrganizationTypeProperties organizationTypeProperties : newList) {
                        //有机构时，新增必填字段属性，抛异常
                        if ((organizationTypeProperties.getHasRequired() == 1) && hasOrganization) {
                            // A new required property is refused while organizations of this type
                            // exist; a new optional property is accepted.
                            throw new ServiceException("53003814", getMessage("53003814"));
                        }
                        organizationTypeProperties.setId(LansatecDateUtils.getUUID());
                        organizationTypeProperties.setBusinessId(businessId);
                        organizationTypeProperties.setOrganizationTypeId(param.getId());
                        organizationTypeProperties.setCreateTime(System.currentTimeMillis());
                        organizationTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        organizationTypeProperties.setCreateUserId(lansatecContext.getUser().getCaller());
                        organizationTypeProperties.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                        // Takes the lowest code not used by live or just-inserted properties;
                        // getCode also reserves it in codeSet for the next iteration.
                        organizationTypeProperties.setCode(getCode(codeSet));
                        organizationTypeProperties.setStatus(0);
                        orgTypePropertiesMapper.insertSelective(organizationTypeProperties);
                    }
                }
            }
        }

        return LansatecResult.success(true);
    }

    /**
     * Set.add returns true only when the code was absent, so the first success both finds and
     * reserves a code: with {ext1, ext3} two calls return ext2 and then ext4. Returns null once
     * all 30 codes are taken.
     */
    private String getCode(Set<String> codeSet) {
        for (int i = 1; i <= 30; i++) {
            if (codeSet.add(EXT + i)) {
                return EXT + i;
            }
        }
        return null;
    }

    /**
     * @Description 删除机构类型
     */
    @Override
    @Transactional(rollbackFor=Exception.class)
    public LansatecResult<Boolean> delete(DelOrganizationTypeParam param, LansatecCallContext lansatecContext)
            throws ServiceException {
        // The first pass checks every id for live organizations before any write, so one type that
        // still has organizations stops the whole batch. A null or empty id list succeeds without
        // changes.
        List<String> ids = param.getIds();
        if (!CollectionUtils.isEmpty(ids)) {
            for (String typeId : ids) {
                GetsOrganizationDTO getsOrganizationDTO = new GetsOrganizationDTO();
                getsOrganizationDTO.setTypeId(typeId);
                getsOrganizationDTO.setIsDel((short) 0);
                List<Organization> gets = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
                if (!CollectionUtils.isEmpty(gets)) {
                    //不能删除有机构的类型机构类型存在下属机构，删除失败”
                    throw new ServiceException("53003304", getMessage("53003304"));
                }
            }
            // The second pass writes in order; a failure on a later id rolls back the writes
            // already made for earlier ids through the transaction.
            for (String id : ids) {
                // 逻辑删除类型
                OrganizationType organizationType = orgTypeMapper.selectByPrimaryKey(id);
                // A type id with no stored row fails the whole batch.
                if(organizationType == null){
                    throw new ServiceException("53003310", getMessage("53003310"));
                }
                organizationType.setId(id);
                OrganizationType organizationTypeDB = orgTypeMapper.selectByPrimaryKey(id);
                // Built-in types owned by the reserved business id cannot be deleted.
                if ("lansatec".equals(organizationTypeDB.getBusinessId())) {
                    throw new ServiceException("53003818",  getMessage("53003818"));
                }
                // Soft delete: the row stays in the database with status 1, and the lookups here
                // filter it out by requiring status 0.
                organizationType.setStatus(1);
                organizationType.setLastUpdateTime(System.currentTimeMillis());
                organizationType.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                orgTypeMapper.updateByPrimaryKeySelective(organizationType);

                // 逻辑删除属性
                OrganizationTypeProperties record = new OrganizationTypeProperties();
                record.setOrganizationTypeId(id);
                record.setStatus(1);
                record.setLastUpdateTime(System.currentTimeMillis());
                record.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                // Soft-deletes every property of the type in one update keyed by type id, using
                // the status and audit fields set on the record.
                orgTypePropertiesMapper.updateByTypeKey(record);
            }
        }
        return LansatecResult.success(true);
    }

    /**
     * @Description 查询机构类型（分页）
     */
    @Override
    public LansatecResult<LansatecPageAble<OrganizationTypeListResult>> page(QueryOrgTypeParam param, LansatecPageInfo page,
                                                                               LansatecCallContext lansatecContext) throws ServiceException {
        // Unlike the other reads, paging always uses the caller's company and ignores any business
        // id in the parameter.
        String  businessId = lansatecContext.getCompany().getCompanyId();
        List<OrganizationTypeListResult> results = new ArrayList<>();
        OrganizationTypeQueryDto record = BeanCopyUtils.copyProperties(param, OrganizationTypeQueryDto.class);
        record.setBusinessId(businessId);
        record.setStatus(0);
        try {
            // PageHelper applies the page limits to the next query run on this thread, which is
            // why the select follows immediately and its result can be cast to Page; getTotal then
            // gives the row count across all pages.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            Page<OrganizationType> gets = (Page<OrganizationType>) orgTypeMapper.select(record);
            List<OrganizationType> result = gets.getResult();
            // Types whose code is missing from the deletable map default to 1.
            Map<String, Integer> deletableMap = OrganizationTypeCodeEnum.deletable();
            for (OrganizationType organizationType : result) {
                OrganizationTypeListResult typeResult = BeanCopyUtils.copyProperties(organizationType, OrganizationTypeListResult.class);
                typeResult.setDeletable(deletableMap.getOrDefault(organizationType.getCode(), 1));
                OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
                recordQuery.setStatus(0);
                recordQuery.setOrganizationTypeId(organizationType.getId());
                // One property query is run for each type on the page.
                List<OrganizationTypeProperties> propertiesList = orgTypePropertiesMapper.select(recordQuery);
                if (!CollectionUtils.isEmpty(propertiesList)) {
                    StringBuilder builder = new StringBuilder();
                    for (OrganizationTypeProperties organizationTypeProperties : propertiesList) {
                        builder.append("," + organizationTypeProperties.getName());
                    }
                    // Names are joined with a leading comma that substring(1) drops: A and B give
                    // ",A,B" and then "A,B"; a type with no live properties gets an empty string.
                    typeResult.setProperties(builder.substring(1));
                } else {
                    typeResult.setProperties("");
                }
                results.add(typeResult);
            }
            LansatecPageAble<OrganizationTypeListResult> pageAble = new LansatecPageAble<>(results, page, gets.getTotal());
            return LansatecResult.success(pageAble);
        } catch (Exception e) {
            // Any failure, including a ServiceException from inside the loop, is logged and
            // replaced with one generic query error code.
            logger.error("分页查询机构类型信息失败，原因：", e);
            throw new ServiceException("53003804", getMessage("53003804"));
        }
    }

    /**
     * @Description 查询机构类型（全部）
     */
    @Override
    public LansatecResult<List<OrganizationTypeListResult>> getList(QueryOrgTypeParam param, LansatecCallContext lansatecContext) throws ServiceException {
        String businessId;
        // Business id resolution works as in add, but the reserved id is not rejected here, so
        // built-in types can be listed.
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = lansatecContext.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }

        // 是否可删除
        Map<String, Integer> deletableMap = OrganizationTypeCodeEnum.deletable(OrganizationTypeCodeEnum.UNIT.getGroup());
        List<OrganizationTypeListResult> results = new ArrayList<>();
        OrganizationTypeQueryDto record = BeanCopyUtils.copyProperties(param, OrganizationTypeQueryDto.class);
        record.setBusinessId(businessId);
        record.setStatus(0);
        // Returns every matching live type with no paging, and errors propagate without being
        // wrapped.
        List<OrganizationType> result = orgTypeMapper.select(record);
        for (OrganizationType organizationType : result) {
            OrganizationTypeListResult typeResult = BeanCopyUtils.copyProperties(organizationType, OrganizationTypeListResult.class);
            typeResult.setDeletable(deletableMap.getOrDefault(organizationType.getCode(), 1));
            OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
            recordQuery.setStatus(0);
            recordQuery.setOrganizationTypeId(organizationType.getId());
            List<OrganizationTypeProperties> propertiesList = orgTypePropertiesMapper.select(recordQuery);
            if (!CollectionUtils.isEmpty(propertiesList)) {
                StringBuilder builder = new StringBuilder();
                for (OrganizationTypeProperties organizationTypeProperties : propertiesList) {
                    builder.append("," + organizationTypeProperties.getName());
                }
                typeResult.setProperties(builder.substring(1));
            } else {
                typeResult.setProperties("");
            }
            results.add(typeResult);
        }
        return LansatecResult.success(results);
    }

    /**
     * @Description 查询机构类型详情
     */
    @Override
    public LansatecResult<OrganizationTypeResult> detail(QueryOrgTypeParam param,
                                                          LansatecCallContext lansatecContext) throws ServiceException {
        // A null or empty id is rejected before any lookup.
        if (StringUtils.isEmpty(param.getId())) {
            throw new ServiceException("53060410", getMessage("53060410"));
        }
        OrganizationType organizationType = orgTypeMapper.selectByPrimaryKey(param.getId());
        if (organizationType == null) {
            throw new ServiceException("53003310", getMessage("53003310"));
        }

        OrganizationTypeResult result = BeanCopyUtils.copyProperties(organizationType, OrganizationTypeResult.class);

        OrganizationTypeProperties proQuery = new OrganizationTypeProperties();
        proQuery.setOrganizationTypeId(param.getId());
        proQuery.setStatus(0);
        // Only live properties are attached, copied into the same parameter type that add and edit
        // accept.
        List<OrganizationTypeProperties> typeProperties = orgTypePropertiesMapper.select(proQuery);
        result.setProperties(BeanCopyUtils.copy(typeProperties, OrganizationTypePropertyParam.class));

        return LansatecResult.success(result);
    }

    /**
     * @Description 查询机构属性（机构属性集合）
     */
    @Override
    public LansatecResult<List<OrganizationTypePropertyCommonResult>> commonList(LansatecCallContext lansatecContext) throws ServiceException {
        // 查询机构属性
        List<OrganizationTypePropertyCommonResult> result = new ArrayList<>();
        OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
        // Common properties are the ones stored under the reserved business id with the
        // common-properties status, not tied to a type.
        recordQuery.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
        recordQuery.setBusinessId("lansatec");
        List<OrganizationTypeProperties> select = orgTypePropertiesMapper.select(recordQuery);
        if (select != null && select.size() > 0) {
            // When nothing is found, the empty list created above is returned instead of null.
            result = BeanCopyUtils.copy(select, OrganizationTypePropertyCommonResult.class);
        }
        return LansatecResult.success(result);
    }

    @Override
    @Transactional(rollbackFor=Exception.class)
    public LansatecResult<Boolean> init(EditOrganizationTypeParam param, LansatecCallContext lansatecContext) {

        // Replaces the whole shared common property set: the existing rows are soft-deleted first,
        // then the new set is inserted.
        List<OrganizationTypePropertyParam> properties = param.getProperties();
        // 保存机构属性
        OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
        recordQuery.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
        recordQuery.setBusinessId("lansatec");
        List<OrganizationTypeProperties> select = orgTypePropertiesMapper.select(recordQuery);
        if (select != null && select.size() > 0) {
            for (OrganizationTypeProperties organizationTypeProperties : select) {
                organizationTypeProperties.setStatus(1);
                organizationTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                organizationTypeProperties.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                orgTypePropertiesMapper.updateByPrimaryKeySelective(organizationTypeProperties);
            }
        }
        if (properties != null && properties.size() > 0) {
            List<OrganizationTypeProperties> initList = BeanCopyUtils.copy(properties, OrganizationTypeProperties.class);
            for (OrganizationTypeProperties property : initList) {
                // Entries with a null or empty name are skipped without error; the other submitted
                // fields, order number included, are kept as sent.
                if (StringUtils.isEmpty(property.getName())) {
                    continue;
                }
                property.setId(LansatecDateUtils.getUUID());
                property.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
                property.setBusinessId("lansatec");
                property.setLastUpdateTime(System.currentTimeMillis());
                property.setLastUpdateUserId(lansatecContext.getUser().getCaller());
                property.setCreateTime(System.currentTimeMillis());
                property.setCreateUserId(lansatecContext.getUser().getCaller());
                orgTypePropertiesMapper.insertSelective(property);
            }
            // When properties were submitted, the default names below are not inserted.
            return LansatecResult.success(true);
        }
        // Used only when the submitted list is null or empty; the six names get order numbers 1 to
        // 6 in array order.
        String[] initNameArray = new String[]{"地址", "邮编", "电话", "传真", "面积", "财务是否独立核算"};
        int index = 1;
        for(String name : initNameArray) {
            OrganizationTypeProperties property = new OrganizationTypeProperties();
            property.setId(LansatecDateUtils.getUUID());
            property.setName(name);
            property.setOrderNum(index++);
            property.setStatus(ImageStoreConstants.COMMON_PROPERTIES_STATUS);
            property.setBusinessId("lansatec");
            property.setLastUpdateTime(System.currentTimeMillis());
            property.setLastUpdateUserId(lansatecContext.getUser().getCaller());
            property.setCreateTime(System.currentTimeMillis());
            property.setCreateUserId(lansatecContext.getUser().getCaller());
            orgTypePropertiesMapper.insertSelective(property);
        }
        return LansatecResult.success(true);
    }

    @Override
    @Transactional(rollbackFor=Exception.class)
    public LansatecResult<Boolean> defaultInit(LansatecCallContext lansatecContext) throws ServiceException {
        // Each call inserts another default type with a fresh id; nothing here checks whether one
        // already exists.
        logger.info("初始化机构类型");
        // 保存机构类型
        OrganizationType organizationType = new OrganizationType();
        String uuid = LansatecDateUtils.getUUID();
        organizationType.setId(uuid);
        organizationType.setName("公司");
        organizationType.setBusinessId("lansatec");
        organizationType.setStatus(0);
        // The default type is marked as default and allows lower-level organizations.
        organizationType.setHasDefault(1);
        organizationType.setHasLowerLevel(1);
        organizationType.setCreateTime(System.currentTimeMillis());
        organizationType.setLastUpdateTime(System.currentTimeMillis());
        orgTypeMapper.insertSelective(organizationType);
        // 保存机构属性
        String[] initNameArray = new String[]{"地址", "邮编", "电话", "负责人", "说明"};
        int index = 1;
        for(String name : initNameArray) {
            OrganizationTypeProperties property = new OrganizationTypeProperties();
            property.setId(LansatecDateUtils.getUUID());
            property.setOrganizationTypeId(uuid);
            property.setName(name);
            property.setOrderNum(index++);
            property.setStatus(0);
            property.setBusinessId("lansatec");
            property.setLastUpdateTime(System.currentTimeMillis());
            property.setCreateTime(System.currentTimeMillis());
            orgTypePropertiesMapper.insertSelective(property);
        }
        return LansatecResult.success(true);
    }
}
