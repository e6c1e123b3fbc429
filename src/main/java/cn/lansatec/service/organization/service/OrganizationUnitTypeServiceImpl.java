/*
 * Reads unit-group organization types for a business and seeds default types and organizations for
 * a new business. page and getList read active types (status 0) and attach a comma-joined list of
 * each type's active property names; page also pages the results and sets a deletable flag.
 * defaultInitOrgType creates the unit type and copies property templates for a super corporation.
 * initRootOrg and initParkOrg draw on the default ROOT and PARK types of a fixed base business id.
 * initParkOrg needs the root id that initRootOrg returns, and each init method returns early when
 * its data already exists.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.common.enums.OrganizationTypeCodeEnum;
import cn.lansatec.client.organization.param.QueryOrgTypeParam;
import cn.lansatec.client.organization.result.OrganizationTypeListResult;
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
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class OrganizationUnitTypeServiceImpl extends AbstractImagStoreService {

    /**
     * Reads and inserts organizations; initRootOrg checks for an existing root, and both it and
     * initParkOrg insert organizations.
     */
    @Resource private ImgStoreOrganizationMapper organizationMapper;

    @Resource
    private ImgStoreOrganizationTypeMapper orgTypeMapper;

    @Resource
    private ImgStoreOrganizationTypePropertiesMapper orgTypePropertiesMapper;

    /**
     * isDel value for live organizations, used both to find existing ones and on every
     * organization inserted here.
     */
    protected static final short IS_NOT_DEL = 0;

    /**
     * Returns status 0 types of the caller's company that match the copied parameter fields, one
     * page at a time. Unlike getList it does not filter by code group; the unit group only feeds
     * the deletable flags. Any exception in the block is logged and replaced by a ServiceException
     * with code 53003804.
     */
    public LansatecResult<LansatecPageAble<OrganizationTypeListResult>>
        page(QueryOrgTypeParam param, LansatecPageInfo page, LansatecCallContext context)
            throws ServiceException {

        String businessId = context.getCompany().getCompanyId();

        List<OrganizationTypeListResult> results = new ArrayList<>();
        LansatecPageAble<OrganizationTypeListResult> pageAble;

        OrganizationTypeQueryDto record = BeanCopyUtils.copyProperties(param, OrganizationTypeQueryDto.class);
        record.setBusinessId(businessId);
        record.setStatus(0);

        try{
            // PageHelper applies the page to the next query on this thread, so the select must
            // follow directly; the list it returns is then a Page that carries the total used at
            // the end.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            Page<OrganizationType> gets = (Page<OrganizationType>) orgTypeMapper.select(record);

            List<OrganizationType> result = gets.getResult();

            // Codes absent from this map get deletable 1 through getOrDefault.
            Map<String, Integer> deletableMap = OrganizationTypeCodeEnum.deletable(OrganizationTypeCodeEnum.UNIT.getGroup());

            for(OrganizationType organizationType : result){
                OrganizationTypeListResult typeResult = BeanCopyUtils.copyProperties(organizationType, OrganizationTypeListResult.class);
                typeResult.setDeletable(deletableMap.getOrDefault(organizationType.getCode(),1));
                // 获取类型属性
                OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
                recordQuery.setStatus(0);
                recordQuery.setOrganizationTypeId(organizationType.getId());
                // One properties query per type, limited to status 0 properties of that type.
                List<OrganizationTypeProperties> propertiesList = orgTypePropertiesMapper.select(recordQuery);
                if(!CollectionUtils.isEmpty(propertiesList)){
                    // Each name is written with a leading comma and substring(1) drops the first
                    // one: names "area" and "phone" give ",area,phone", then "area,phone". An
                    // empty list gives an empty string.
                    StringBuilder builder = new StringBuilder();
                    for(OrganizationTypeProperties organizationTypeProperties : propertiesList){
                        builder.append("," + organizationTypeProperties.getName());
                    }
                    typeResult.setProperties(builder.substring(1));
                }else{
                    typeResult.setProperties("");
                }
                results.add(typeResult);
            }

            // The total comes from the paged query rather than results.size(), so it counts all
            // matching types, not just this page.
            pageAble = new LansatecPageAble<>(results, page, gets.getTotal());

            return LansatecResult.success(pageAble);
        }catch (Exception e){
            logger.error("分页查询机构类型信息失败，原因：",e);
            throw new ServiceException("53003804",getMessage("53003804"));
        }
    }

    /**
     * A null or empty param business id falls back to the caller's company. There is no paging or
     * deletable flag, and types whose code is outside the unit group are dropped in memory after
     * the query.
     */
    public LansatecResult<List<OrganizationTypeListResult>> getList(QueryOrgTypeParam param, LansatecCallContext context)
        throws ServiceException{
        String businessId;
        if (StringUtils.isEmpty(param.getBusinessId())){
            businessId = context.getCompany().getCompanyId();
        }else{
            businessId = param.getBusinessId();
        }

        List<String> codeList = OrganizationTypeCodeEnum.groupBy(OrganizationTypeCodeEnum.UNIT.getGroup());

        List<OrganizationTypeListResult> results = new ArrayList<>();

        OrganizationTypeQueryDto record = BeanCopyUtils.copyProperties(param, OrganizationTypeQueryDto.class);
        record.setBusinessId(businessId);
        record.setStatus(0);

        List<OrganizationType> result = orgTypeMapper.select(record);

        for(OrganizationType organizationType : result){
            if(!codeList.contains(organizationType.getCode())){
                continue;
            }
            OrganizationTypeListResult typeResult = BeanCopyUtils.copyProperties(organizationType, OrganizationTypeListResult.class);
            // 获取类型属性
            OrganizationTypeProperties recordQuery = new OrganizationTypeProperties();
            recordQuery.setStatus(0);
            recordQuery.setOrganizationTypeId(organizationType.getId());
            List<OrganizationTypeProperties> propertiesList = orgTypePropertiesMapper.select(recordQuery);
            // Same joining as in page: names joined by commas, and an empty or null list gives an
            // empty string.
            if(!CollectionUtils.isEmpty(propertiesList)){
                StringBuilder builder = new StringBuilder();
                for(OrganizationTypeProperties organizationTypeProperties : propertiesList){
                    builder.append("," + organizationTypeProperties.getName());
                }
                typeResult.setProperties(builder.substring(1));
            }else{
                typeResult.setProperties("");
            }
            results.add(typeResult);
        }

        return LansatecResult.success(results);
    }

    /**
     * Any active type with the unit code for this business stops it early with success, so
     * repeated calls add no second unit type. Only a super corporation gets a new type; for others
     * it returns success without writing.
     */
    public LansatecResult<Boolean> defaultInitOrgType(String businessId,boolean isSuperCorp){
        OrganizationTypeQueryDto queryDto = new OrganizationTypeQueryDto();
        queryDto.setBusinessId(businessId);
        queryDto.setCode(OrganizationTypeCodeEnum.UNIT.getCode());
        queryDto.setStatus(0);

        List<OrganizationType> count = orgTypeMapper.selectByCondition(queryDto);
        if(count.size() > 0){
            logger.info("类型已初始化，请勿重复调用");
            return LansatecResult.success(true);
        }

        if(isSuperCorp){
            // The new type is active, not a default and has no lower level; its fresh UUID id is
            // reused below to link the copied properties.
            OrganizationType unitType = new OrganizationType();
            unitType.setName(OrganizationTypeCodeEnum.UNIT.getName());
            unitType.setCode(OrganizationTypeCodeEnum.UNIT.getCode());
            unitType.setBusinessId(businessId);
            unitType.setCreateTime(System.currentTimeMillis());
            unitType.setHasDefault(0);
            unitType.setStatus(0);
            unitType.setHasLowerLevel(0);
            String typeId = LansatecDateUtils.getUUID();
            unitType.setId(typeId);
            orgTypeMapper.insertSelective(unitType);
            // Template properties are selected by their shared status constant. Each row object
            // gets a new id, the new type id and this business, then is inserted as a copy.
            OrganizationTypeProperties propQuery = new OrganizationTypeProperties();
            propQuery.setStatus(ImageStoreConstants.COMMON_UNIT_PROPERTIES_STATUS);
            List<OrganizationTypeProperties> propertiesList = orgTypePropertiesMapper.select(propQuery);
            for(OrganizationTypeProperties properties: propertiesList){
                properties.setOrganizationTypeId(typeId);
                properties.setId(LansatecDateUtils.getUUID());
                properties.setBusinessId(businessId);
                orgTypePropertiesMapper.insertSelective(properties);
            }
        }
        return LansatecResult.success(true);
    }

    /**
     * Returns the id of the business's live root organization and creates it when none exists. The
     * root type is not copied: the organization points at the default ROOT type of the base
     * business id, so at least one such type must exist or get(0) throws.
     */
    @Transactional(rollbackFor = Exception.class)
    public String initRootOrg(String businessId,String businessName) throws ServiceException {
        OrganizationTypeQueryDto record = new OrganizationTypeQueryDto();
        record.setBusinessId("lansatec");
        record.setCode("ROOT");
        record.setStatus(0);
        record.setHasDefault(1);
        List<OrganizationType> organizationTypes = orgTypeMapper.select(record);

        OrganizationType organizationType = organizationTypes.get(0);

        GetsOrganizationDTO existQuery = new GetsOrganizationDTO();
        existQuery.setBusinessId(businessId);
        existQuery.setIsDel(IS_NOT_DEL);
        existQuery.setTypeId(organizationType.getId());
        List<Organization> organizationList = organizationMapper.gets(existQuery);

        // A live organization of the root type is reused, so repeated calls do not add a second
        // root.
        if(!organizationList.isEmpty()) return organizationList.get(0).getId();

        // The new root has no parent set, is marked valid and takes the business name as its own
        // name.
        Organization organization = new Organization();
        organization.setBusinessId(businessId);
        organization.setTypeId(organizationType.getId());
        organization.setIsDel(IS_NOT_DEL);
        organization.setName(businessName);
        String rootOrgId = LansatecDateUtils.getUUID();
        organization.setId(rootOrgId);
        organization.setCreateTime(System.currentTimeMillis());
        organization.setLastUpdateTime(System.currentTimeMillis());
        organization.setIsValid(1);

        organizationMapper.insertSelective(organization);

        return rootOrgId;
    }

    /**
     * Needs the root id from initRootOrg as the parent of every park organization it creates.
     * Returns success without writing when the business already has an active default PARK type,
     * or when the base business id has none.
     */
    @Transactional(rollbackFor = Exception.class)
    public LansatecResult<Boolean> initParkOrg(String businessId,String businessName,String rootOrgId) throws ServiceException {
        // 先查询目标企业是否已经存在默认的园区
        OrganizationTypeQueryDto record = new OrganizationTypeQueryDto();
        record.setBusinessId(businessId);
        record.setCode("PARK");
        record.setStatus(0);
        record.setHasDefault(1);
        List<OrganizationType> exists = orgTypeMapper.select(record);
        if(!exists.isEmpty()) return LansatecResult.success(true);

        // 获取基础库默认的园区类型
        record = new OrganizationTypeQueryDto();
        record.setBusinessId("lansatec");
        record.setCode("PARK");
        record.setStatus(0);
        record.setHasDefault(1);
        List<OrganizationType> organizationTypes = orgTypeMapper.select(record);
        if(CollectionUtils.isEmpty(organizationTypes)) return LansatecResult.success(true);

        for (OrganizationType organizationType : organizationTypes) {
            // Saved before setId overwrites it, because the base properties are looked up by the
            // old type id.
            String oldTypeId = organizationType.getId();
            // 复制默认类型到目标企业
            String typeId = LansatecDateUtils.getUUID();
            // The queried base type object is reused as the insert row, so its other fields, such
            // as the default flag, carry over; that copied flag is what the first check in this
            // method finds on a later call.
            organizationType.setId(typeId);
            organizationType.setBusinessId(businessId);
            orgTypeMapper.insertSelective(organizationType);
            OrganizationTypeProperties typePropertiesQuery = new OrganizationTypeProperties();
            typePropertiesQuery.setBusinessId("lansatec");
            typePropertiesQuery.setOrganizationTypeId(oldTypeId);
            typePropertiesQuery.setStatus(ImageStoreConstants.COMMON_PARK_PROPERTIES_STATUS);
            List<OrganizationTypeProperties> properties = orgTypePropertiesMapper.select(typePropertiesQuery);
            // Each base property is re-keyed to a new id, this business and the new type id, then
            // inserted as a copy.
            for (OrganizationTypeProperties property :properties){
                property.setId(LansatecDateUtils.getUUID());
                property.setBusinessId(businessId);
                property.setOrganizationTypeId(typeId);
                orgTypePropertiesMapper.insertSelective(property);
            }
            Organization organization = new Organization();
            organization.setBusinessId(businessId);
            organization.setTypeId(typeId);
            organization.setIsDel(IS_NOT_DEL);
            // Named by appending the type name to the business name, e.g. "North" and "Park" give
            // "NorthPark".
            organization.setName(businessName+organizationType.getName());
            organization.setId(LansatecDateUtils.getUUID());
            organization.setParentId(rootOrgId);
            organization.setCreateTime(System.currentTimeMillis());
            organization.setLastUpdateTime(System.currentTimeMillis());
            organization.setIsValid(1);
            organizationMapper.insertSelective(organization);
        }
        return LansatecResult.success(true);
    }
}
