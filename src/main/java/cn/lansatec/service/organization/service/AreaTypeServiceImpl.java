/*
 * Manages area types and their custom properties for each business: creating, editing,
 * soft-deleting, paging, listing and reading them through three MyBatis mappers. Each write
 * resolves a business id (the request's, else the caller's company), refuses the id "lansatec",
 * and stamps caller and time on the rows it writes. Property rows hang off a type by area type id
 * and carry codes made of ext plus a number. Edit diffs the submitted properties against live rows
 * to update, retire or insert them, and checks areas of the type before tightening rules. Status 0
 * marks live rows and 1 marks removed ones.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.enums.AreaTypeCodeEnum;
import cn.lansatec.client.organization.param.AddAreaTypeParam;
import cn.lansatec.client.organization.param.AreaTypePropertyParam;
import cn.lansatec.client.organization.param.DelAreaTypeParam;
import cn.lansatec.client.organization.param.EditAreaTypeParam;
import cn.lansatec.client.organization.param.QueryAreaTypeParam;
import cn.lansatec.client.organization.result.AreaTypeListResult;
import cn.lansatec.client.organization.result.AreaTypeResult;
import cn.lansatec.client.organization.service.AreaTypeService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.AreaTypeQueryDTO;
import cn.lansatec.data.organization.dto.GetsAreaDTO;
import cn.lansatec.data.organization.entity.Area;
import cn.lansatec.data.organization.entity.AreaType;
import cn.lansatec.data.organization.entity.AreaTypeProperties;
import cn.lansatec.data.organization.mapper.ImgStoreAreaMapper;
import cn.lansatec.data.organization.mapper.ImgStoreAreaTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStoreAreaTypePropertiesMapper;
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

@Primary
@Service
public class AreaTypeServiceImpl extends AbstractImagStoreService implements AreaTypeService {

    /**
     * Reads the areas that reference a type, so deletion or rule changes can be blocked while the
     * type is in use, and clears area values stored under retired property codes.
     */
    @Resource
    private ImgStoreAreaMapper areaMapper;
    @Resource
    private ImgStoreAreaTypeMapper areaTypeMapper;
    @Resource
    private ImgStoreAreaTypePropertiesMapper areaTypePropertiesMapper;

    /**
     * Prefix of generated property codes: add numbers them ext1, ext2, ... in submitted order, and
     * getCode reuses the lowest free number up to 30.
     */
    private static final String EXT = "ext";

    /**
     * Creates a type and its properties in one transaction, so a failure while inserting any
     * property also rolls back the type row; returns the new type id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @LansatecParamsValidate
    public LansatecResult<String> add(AddAreaTypeParam param, LansatecCallContext context) throws ServiceException {
        String businessId;
        // An empty business id in the request falls back to the caller's company id.
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = context.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }
        // Rows under "lansatec" are read by getList as platform presets, and none of the writes
        // here may create or change them.
        if (businessId.equals("lansatec")) {
            throw new ServiceException("53003818", getMessage("53003818"));
        }

        // A set drops repeated names, so a set shorter than the list means two submitted
        // properties share a name; for example, names A, B, A give a set of 2 against a list of 3,
        // and the request fails.
        Set<String> nameMap = new HashSet<>();
        List<AreaTypePropertyParam> properties = param.getProperties();
        for (AreaTypePropertyParam propertyParam : properties) {
            nameMap.add(propertyParam.getName());
        }
        if (nameMap.size() < properties.size()) {
            throw new ServiceException("53003805", getMessage("53003805"));
        }
        // 校验名称
        AreaTypeQueryDTO areaTypeQueryDTO = BeanCopyUtils.copyProperties(param, AreaTypeQueryDTO.class);
        areaTypeQueryDTO.setStatus(0);
        areaTypeQueryDTO.setBusinessId(businessId);
        List<AreaType> select = areaTypeMapper.selectByCondition(areaTypeQueryDTO);
        if (!CollectionUtils.isEmpty(select)) {
            throw new ServiceException("53004803", getMessage("53004803"));
        }
        AreaType areaType = BeanCopyUtils.copyProperties(param, AreaType.class);
        // The same id is reused as the area type id of every property inserted below.
        String uuid = LansatecDateUtils.getUUID();
        areaType.setId(uuid);
        areaType.setBusinessId(businessId);
        areaType.setCreateTime(System.currentTimeMillis());
        areaType.setLastUpdateTime(System.currentTimeMillis());
        areaType.setCreateUserId(context.getUser().getCaller());
        areaType.setLastUpdateUserId(context.getUser().getCaller());
        areaTypeMapper.insertSelective(areaType);
        // Codes follow the submitted order: the first property gets ext1 and the second gets ext2.
        int index = 1;
        if (!CollectionUtils.isEmpty(properties)) {
            for (AreaTypePropertyParam propertyParam : properties) {
                AreaTypeProperties property = BeanCopyUtils.copyProperties(propertyParam, AreaTypeProperties.class);
                property.setId(LansatecDateUtils.getUUID());
                property.setBusinessId(businessId);
                property.setAreaTypeId(uuid);
                property.setCreateTime(System.currentTimeMillis());
                property.setLastUpdateTime(System.currentTimeMillis());
                property.setCreateUserId(context.getUser().getCaller());
                property.setLastUpdateUserId(context.getUser().getCaller());
                property.setCode(EXT + (index++));
                areaTypePropertiesMapper.insertSelective(property);
            }
        }
        return LansatecResult.success(uuid);
    }

    /**
     * Updates a type's name and lower-level flag and reconciles its property list in one
     * transaction, so a rejection thrown midway, such as a property turning required, undoes the
     * updates made before it.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditAreaTypeParam param, LansatecCallContext context)
            throws ServiceException {
        String businessId;
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = context.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }
        if (businessId.equals("lansatec")) {
            throw new ServiceException("53003818", getMessage("53003818"));
        }

        Set<String> nameMap = new HashSet<>();
        List<AreaTypePropertyParam> properties = param.getProperties();
        for (AreaTypePropertyParam propertyParam : properties) {
            nameMap.add(propertyParam.getName());
        }
        if (nameMap.size() < properties.size()) {
            throw new ServiceException("53003805", getMessage("53003805"));
        }
        // A stored type owned by "lansatec" is rejected even when the request names another
        // business id.
        AreaType areaTypeDB = areaTypeMapper.selectByPrimaryKey(param.getId());
        if (areaTypeDB != null && "lansatec".equals(areaTypeDB.getBusinessId())) {
            throw new ServiceException("53003818", getMessage("53003818"));
        }
        //校验名称
        AreaTypeQueryDTO areaTypeQuery = new AreaTypeQueryDTO();
        areaTypeQuery.setName(param.getName());
        areaTypeQuery.setStatus(0);
        areaTypeQuery.setBusinessId(businessId);
        List<AreaType> select = areaTypeMapper.selectByCondition(areaTypeQuery);
        if (!CollectionUtils.isEmpty(select)) {
            // A match is allowed only when it is the type being edited, so keeping the same name
            // passes while taking another live type's name fails.
            for (AreaType type : select) {
                if (!type.getId().equals(param.getId())) {
                    throw new ServiceException("53004803", getMessage("53004803"));
                }
            }
        }

        boolean hasOrganization = false;
        boolean hasChildren = false;
        // 查询组织区域是否使用该类型
        GetsAreaDTO areaDTO = new GetsAreaDTO();
        areaDTO.setTypeId(param.getId());
        areaDTO.setIsDel((short) 0);
        List<Area> areas = areaMapper.gets(areaDTO);
        if (!CollectionUtils.isEmpty(areas)) {
            hasOrganization = true;
            List<String> parentIds = new ArrayList<>();
            for (Area area : areas) {
                parentIds.add(area.getId());
            }
            areaDTO = new GetsAreaDTO();
            areaDTO.setIsDel((short) 0);
            areaDTO.setParentIds(parentIds);
            List<Area> childrens = areaMapper.gets(areaDTO);
            if (childrens != null && childrens.size() > 0) {
                hasChildren = true;
            }
        }
        // 在现有基础上，其他区域可否有下级(1-可以、0-不可以)
        if (param.getHasLowerLevel() == 0 && hasChildren) {
            throw new ServiceException("53004813", getMessage("53004813"));
        }
        // The update row is built from the name query, so it carries the name, status 0 and the
        // resolved business id, plus the id and flag set below; the selective update skips fields
        // left null.
        AreaType areaType = BeanCopyUtils.copyProperties(areaTypeQuery, AreaType.class);
        areaType.setId(param.getId());
        areaType.setHasLowerLevel(param.getHasLowerLevel());
        areaType.setLastUpdateUserId(context.getUser().getCaller());
        areaType.setLastUpdateTime(System.currentTimeMillis());
        areaTypeMapper.updateByPrimaryKeySelective(areaType);
        AreaTypeProperties proQuery = new AreaTypeProperties();
        proQuery.setAreaTypeId(param.getId());
        proQuery.setStatus(0);
        // Only live properties take part in the diff, so retired ones are neither revived nor
        // counted as taken codes.
        List<AreaTypeProperties> typePropertiesDB = areaTypePropertiesMapper.select(proQuery);
        if (properties != null) {
            //第一次添加
            if (CollectionUtils.isEmpty(typePropertiesDB)) {
                int index = 1;
                for (AreaTypePropertyParam propertyParam : properties) {
                    AreaTypeProperties property = BeanCopyUtils.copyProperties(propertyParam, AreaTypeProperties.class);
                    property.setId(LansatecDateUtils.getUUID());
                    property.setBusinessId(businessId);
                    property.setAreaTypeId(param.getId());
                    property.setCreateTime(System.currentTimeMillis());
                    property.setLastUpdateTime(System.currentTimeMillis());
                    property.setCreateUserId(context.getUser().getCaller());
                    property.setLastUpdateUserId(context.getUser().getCaller());
                    property.setCode(EXT + (index++));
                    property.setStatus(0);
                    areaTypePropertiesMapper.insertSelective(property);
                }
            } else {
                //这个Map用于记录更新后属性是否为必填项
                Map<String, AreaTypeProperties> DBMap = new HashMap<>();
                //已使用的code
                Set<String> codeSet = new HashSet<>();
                for (AreaTypeProperties areaTypeProperties : typePropertiesDB) {
                    String code = areaTypeProperties.getCode();
                    codeSet.add(code);
                    DBMap.put(areaTypeProperties.getId(), areaTypeProperties);
                }
                //用接口入参数据更新数据库
                List<AreaTypeProperties> newList = BeanCopyUtils.copy(properties, AreaTypeProperties.class);
                List<AreaTypeProperties> newListCopy = new ArrayList<>(newList);
                newListCopy.retainAll(typePropertiesDB);
                if (!CollectionUtils.isEmpty(newListCopy)) {
                    for (AreaTypeProperties areaTypeProperties : newListCopy) {
                        // Once areas use the type, a kept property may not go from not required
                        // (0) to required (1); staying required or becoming optional is allowed.
                        if (hasOrganization && areaTypeProperties.getHasRequired() == 1) {
                            Integer hasRequired = DBMap.get(areaTypeProperties.getId()).getHasRequired();
                            if (hasRequired != null && hasRequired == 0) {
                                //如果该属性原来为非必填项，而现在变为必填项
                                throw new ServiceException("53004815", getMessage("53004815"));
                            }
                        }
                        // Each kept property is written back as live with the submitted values.
                        areaTypeProperties.setStatus(0);
                        areaTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        areaTypeProperties.setLastUpdateUserId(context.getUser().getCaller());
                        areaTypePropertiesMapper.updateByPrimaryKeySelective(areaTypeProperties);
                    }
                }

                //更新失效状态
                typePropertiesDB.removeAll(newListCopy);
                if (!CollectionUtils.isEmpty(typePropertiesDB)) {
                    for (AreaTypeProperties areaTypeProperties : typePropertiesDB) {
                        areaTypeProperties.setStatus(1);
                        areaTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        areaTypeProperties.setLastUpdateUserId(context.getUser().getCaller());
                        areaTypePropertiesMapper.updateByPrimaryKeySelective(areaTypeProperties);
                        //由于删除后属性code可以再次被使用，所以需要在集合中删除已经不用的code
                        codeSet.remove(areaTypeProperties.getCode());

                        // delete organization relation by ext
                        String typeId = param.getId();
                        String codeProperty = areaTypeProperties.getCode();
                        areaMapper.removePropertyByTypeIdAndCode(typeId,codeProperty);

                    }
                }
                //添加新项属性
                newList.removeAll(newListCopy);
                if (!CollectionUtils.isEmpty(newList)) {
                    for (AreaTypeProperties areaTypeProperties : newList) {
                        // A new required property is refused while any area uses the type; new
                        // optional ones pass this check.
                        if (areaTypeProperties.getHasRequired() == 1 && hasOrganization) {
                            throw new ServiceException("53003814", getMessage("53003814"));
                        }
                        areaTypeProperties.setId(LansatecDateUtils.getUUID());
                        areaTypeProperties.setBusinessId(businessId);
                        areaTypeProperties.setAreaTypeId(param.getId());
                        areaTypeProperties.setCreateTime(System.currentTimeMillis());
                        areaTypeProperties.setLastUpdateTime(System.currentTimeMillis());
                        areaTypeProperties.setCreateUserId(context.getUser().getCaller());
                        areaTypeProperties.setLastUpdateUserId(context.getUser().getCaller());
                        areaTypeProperties.setCode(getCode(codeSet));
                        areaTypeProperties.setStatus(0);
                        areaTypePropertiesMapper.insertSelective(areaTypeProperties);
                    }
                }
            }
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Soft-deletes types and their properties; all ids are checked for use by non-deleted areas
     * before anything changes, so one type still in use fails the whole call. An empty or null id
     * list returns success with no changes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public LansatecResult<Boolean> delete(DelAreaTypeParam param, LansatecCallContext context)
            throws ServiceException {
        List<String> ids = param.getIds();
        if (!CollectionUtils.isEmpty(ids)) {
            // 判断是否被区域使用
            for (String typeId : ids) {
                GetsAreaDTO getsAreaDTO = new GetsAreaDTO();
                getsAreaDTO.setTypeId(typeId);
                getsAreaDTO.setIsDel((short) 0);
                List<Area> gets = areaMapper.gets(getsAreaDTO);
                if (!CollectionUtils.isEmpty(gets)) {
                    throw new ServiceException("53004854", getMessage("53004854"));
                }
            }
            // 删除区类型和自定义属性
            for (String id : ids) {
                AreaType areaType = areaTypeMapper.selectByPrimaryKey(id);
                if (areaType == null) {
                    throw new ServiceException("53015104", getMessage("53015104"));
                }
                areaType.setId(id);
                AreaType areaTypeDB = areaTypeMapper.selectByPrimaryKey(id);
                if ("lansatec".equals(areaTypeDB.getBusinessId())) {
                    throw new ServiceException("53003818", getMessage("53003818"));
                }
                areaType.setStatus(1);
                areaType.setLastUpdateTime(System.currentTimeMillis());
                areaType.setLastUpdateUserId(context.getUser().getCaller());
                areaTypeMapper.updateByPrimaryKeySelective(areaType);
                // One updateByTypeKey call, keyed by area type id, marks the type's properties as
                // removed.
                AreaTypeProperties record = new AreaTypeProperties();
                record.setAreaTypeId(id);
                record.setStatus(1);
                record.setLastUpdateTime(System.currentTimeMillis());
                record.setLastUpdateUserId(context.getUser().getCaller());
                areaTypePropertiesMapper.updateByTypeKey(record);
            }
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Pages the live types of the caller's company only; a business id in the request is
     * overwritten, unlike in add, edit and getList.
     */
    @Override
    public LansatecResult<LansatecPageAble<AreaTypeListResult>> page(QueryAreaTypeParam param, LansatecPageInfo page,
            LansatecCallContext context) throws ServiceException {
        String businessId = context.getCompany().getCompanyId();
        List<AreaTypeListResult> results = new ArrayList<>();
        AreaTypeQueryDTO record = BeanCopyUtils.copyProperties(param, AreaTypeQueryDTO.class);
        record.setBusinessId(businessId);
        record.setStatus(0);
        try {
            // PageHelper applies paging to the next query run on this thread, so startPage must
            // come right before select, whose returned list is then a Page carrying the total
            // count.
            PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
            Page<AreaType> gets = (Page<AreaType>) areaTypeMapper.select(record);
            List<AreaType> result = gets.getResult();
            // Types whose code appears in the PARK group map get the listed deletable flag; any
            // other code defaults to 1.
            Map<String,Integer> deletableMap = AreaTypeCodeEnum.deletable(AreaTypeCodeEnum.PARK.getGroup());
            for (AreaType areaType : result) {
                AreaTypeListResult typeResult = BeanCopyUtils.copyProperties(areaType, AreaTypeListResult.class);
                // 根据类型编码判断是否允许删除
                typeResult.setDeletable(deletableMap.getOrDefault(areaType.getCode(),1));
                AreaTypeProperties recordQuery = new AreaTypeProperties();
                recordQuery.setStatus(0);
                recordQuery.setAreaTypeId(areaType.getId());
                List<AreaTypeProperties> propertiesList = areaTypePropertiesMapper.select(recordQuery);
                if (!CollectionUtils.isEmpty(propertiesList)) {
                    // Each name is prefixed with a comma and substring(1) drops the first one, so
                    // names A and B give ",A,B" and then "A,B"; a type with no live properties
                    // gets an empty string.
                    StringBuilder builder = new StringBuilder();
                    for (AreaTypeProperties areaTypeProperties : propertiesList) {
                        builder.append("," + areaTypeProperties.getName());
                    }
                    typeResult.setProperties(builder.substring(1));
                } else {
                    typeResult.setProperties("");
                }
                results.add(typeResult);
            }

            LansatecPageAble<AreaTypeListResult> pageAble = new LansatecPageAble<>(results, page, gets.getTotal());
            return LansatecResult.success(pageAble);
        } catch (Exception e) {
            logger.error("分页查询区域类型信息失败，原因：", e);
            throw new ServiceException("53004804", getMessage("53004804"));
        }
    }

    /**
     * Returns all live types of the business, unpaged, followed by the live platform presets
     * stored under "lansatec" with hasDefault 1, each with its property names joined by commas.
     */
    @Override
    public LansatecResult<List<AreaTypeListResult>> getList(QueryAreaTypeParam param, LansatecCallContext context)
            throws ServiceException {
        String businessId;
        if (StringUtils.isEmpty(param.getBusinessId())) {
            businessId = context.getCompany().getCompanyId();
        } else {
            businessId = param.getBusinessId();
        }
        List<AreaTypeListResult> results = new ArrayList<>();
        AreaTypeQueryDTO record = BeanCopyUtils.copyProperties(param, AreaTypeQueryDTO.class);
        record.setBusinessId(businessId);
        record.setStatus(0);
        // The request's fields were copied into this query as well, so they narrow the business's
        // types; the preset query below uses only business, status and hasDefault.
        List<AreaType> result = areaTypeMapper.select(record);
        for (AreaType areaType : result) {
            AreaTypeListResult typeResult = BeanCopyUtils.copyProperties(areaType, AreaTypeListResult.class);
            AreaTypeProperties recordQuery = new AreaTypeProperties();
            recordQuery.setStatus(0);
            recordQuery.setAreaTypeId(areaType.getId());
            List<AreaTypeProperties> propertiesList = areaTypePropertiesMapper.select(recordQuery);
            if (!CollectionUtils.isEmpty(propertiesList)) {
                StringBuilder builder = new StringBuilder();
                for (AreaTypeProperties areaTypeProperties : propertiesList) {
                    builder.append("," + areaTypeProperties.getName());
                }
                typeResult.setProperties(builder.substring(1));
            } else {
                typeResult.setProperties("");
            }
            results.add(typeResult);
        }
        // 查询平台预设信息
        record = new AreaTypeQueryDTO();
        record.setBusinessId("lansatec");
        record.setStatus(0);
        record.setHasDefault(1);
        List<AreaType> areaTypes = areaTypeMapper.select(record);
        if (!CollectionUtils.isEmpty(areaTypes)) {
            for (AreaType areaType : areaTypes) {
                AreaTypeListResult typeResult = BeanCopyUtils.copyProperties(areaType, AreaTypeListResult.class);
                AreaTypeProperties recordQuery = new AreaTypeProperties();
                recordQuery.setStatus(0);
                recordQuery.setAreaTypeId(areaType.getId());
                List<AreaTypeProperties> propertiesList = areaTypePropertiesMapper.select(recordQuery);
                if (!CollectionUtils.isEmpty(propertiesList)) {
                    StringBuilder builder = new StringBuilder();
                    for (AreaTypeProperties areaTypeProperties : propertiesList) {
                        builder.append("," + areaTypeProperties.getName());
                    }
                    typeResult.setProperties(builder.substring(1));
                }
                results.add(typeResult);
            }
        }
        return LansatecResult.success(results);
    }

    /**
     * Reads one type by id together with its live properties; an empty id and an unknown id fail
     * with separate errors.
     */
    @Override
    public LansatecResult<AreaTypeResult> detail(QueryAreaTypeParam param,
            LansatecCallContext lansatecContext)
            throws ServiceException {
        if (StringUtils.isEmpty(param.getId())) {
            throw new ServiceException("53060410", getMessage("53060410"));
        }
        AreaType areaType = areaTypeMapper.selectByPrimaryKey(param.getId());
        if (areaType == null) {
            throw new ServiceException("53015104", getMessage("53015104"));
        }
        AreaTypeResult result = BeanCopyUtils.copyProperties(areaType, AreaTypeResult.class);
        AreaTypeProperties proQuery = new AreaTypeProperties();
        proQuery.setAreaTypeId(param.getId());
        proQuery.setStatus(0);
        List<AreaTypeProperties> typeProperties = areaTypePropertiesMapper.select(proQuery);
        // Stored property rows are copied into AreaTypePropertyParam objects, the same type that
        // add and edit accept.
        result.setProperties(BeanCopyUtils.copy(typeProperties, AreaTypePropertyParam.class));

        return LansatecResult.success(result);
    }

    /**
     * Returns the lowest ext number from 1 to 30 not yet in codeSet; Set.add both tests and
     * reserves that code, so repeated calls within one edit hand out distinct codes. Returns null
     * once all 30 are taken.
     */
    private String getCode(Set<String> codeSet) {
        for (int i = 1; i <= 30; i++) {
            if (codeSet.add(EXT + i)) {
                return EXT + i;
            }
        }
        return null;
    }

}
