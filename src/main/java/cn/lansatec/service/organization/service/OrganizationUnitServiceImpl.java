/*
 * Lists and deletes the organizations of a business whose types belong to the unit group, plus its
 * ROOT organization. getList works out the business, gets the matching type ids and loads the
 * detail rows. It then merges in, by organization id, person counts from the mapper, zone names
 * from the zone service and vehicle counts from the vehicle service. delete checks that the
 * caller's company owns every id and that every organization is empty, then removes the
 * organizations and their person links in one transaction. add writes nothing.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.organization.common.enums.OrganizationTypeCodeEnum;
import cn.lansatec.client.organization.param.AddVehiclePersonForm;
import cn.lansatec.client.organization.param.QueryZoneUnitParam;
import cn.lansatec.client.organization.param.organization.AddOrganizationParam;
import cn.lansatec.client.organization.param.organization.DelOrganizationParam;
import cn.lansatec.client.organization.param.organization.QueryOrganizationParam;
import cn.lansatec.client.organization.result.VehicleCountCompany;
import cn.lansatec.client.organization.result.ZoneUnitResultDTO;
import cn.lansatec.client.organization.service.OrganizationService;
import cn.lansatec.client.organization.service.store.result.OrganizationExtendResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.OrgCountDTO;
import cn.lansatec.data.organization.dto.OrganizationExtendDTO;
import cn.lansatec.data.organization.dto.OrganizationTypeQueryDto;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.OrganizationDetail;
import cn.lansatec.data.organization.entity.OrganizationType;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.data.organization.mapper.OrganizationExtendMapper;
import cn.lansatec.service.organization.service.feign.VehicleFeignClient;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 单位
 */
@Service("organizationUnitServiceImpl")
public class OrganizationUnitServiceImpl extends OrganizationServiceImpl implements OrganizationService {
    /**
     * Reads organization types by business and code list; getList uses it to find the type ids
     * that limit the listing and to label each result.
     */
    @Resource
    private ImgStoreOrganizationTypeMapper organizationTypeMapper;


    /**
     * Supplies organization detail rows, person counts per organization id, the ownership lookup
     * and the batch delete.
     */
    @Resource
    private ImgStoreOrganizationMapper organizationMapper;
    @Resource
    private OrganizationExtendMapper organizationExtendMapper;
    /**
     * Holds person-to-organization links; delete clears the links of the removed organizations.
     */
    @Resource
    private ImgStorePersonOrganizationMapper personOrganizationMapper;
    /**
     * Remote zone service; getList calls it once with all listed unit ids.
     */
    @Resource
    private ZoneFeignClient zoneFeignClient;
    @Resource
    private VehicleFeignClient vehicleFeignClient;

    /**
     * A non-blank business id in the parameter is used; otherwise the caller's company id is. When
     * no organization matches, both remote calls still run, the enrichment block is skipped and an
     * empty list is returned.
     */
    @Override
    public LansatecResult<List<OrganizationResult>> getList(QueryOrganizationParam param, LansatecCallContext context) {
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId =  context.getCompany().getCompanyId();
        }

        // Type codes of the unit group plus ROOT, so the business's root organization is listed
        // alongside its units.
        List<String> codes = OrganizationTypeCodeEnum.groupBy(OrganizationTypeCodeEnum.UNIT.getGroup());
        codes.add("ROOT");
        OrganizationTypeQueryDto quDto = new OrganizationTypeQueryDto();
        quDto.setBusinessId(businessId);
        quDto.setCodes(codes);
       List<OrganizationType> organizationTypeList = organizationTypeMapper.select(quDto);
        List<String> typeIdsQuery = organizationTypeList.stream().map(OrganizationType::getId).collect(Collectors.toList());
        // 查询数据库 将实体转换返回给前端
        GetsOrganizationDTO getsOrganizationDTO = BeanCopyUtils.copyProperties(param, GetsOrganizationDTO.class);
        getsOrganizationDTO.setBusinessId(businessId);
        getsOrganizationDTO.setIds(param.getIds());
        getsOrganizationDTO.setTypeIds(typeIdsQuery);
        // Turns the name into a prefix pattern: "abc" becomes "abc%", while a name already ending
        // in "%" is left as it is.
        if (StringUtils.isNotEmpty(param.getName())) {
            if (!param.getName().endsWith("%")) getsOrganizationDTO.setName(param.getName().concat("%"));
        }
        List<OrganizationDetail> resultData = organizationMapper.listDetail(getsOrganizationDTO);
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        for (OrganizationDetail organization : resultData) {
            ids.add(organization.getId());
            typeIds.add(organization.getTypeId());
        }


        // Each detail row becomes one result, with its extend part copied on its own because the
        // nested object needs its own target type; order and size match resultData.
        List<OrganizationResult> resultList = new ArrayList<>(resultData.size());
        for (OrganizationDetail resultDatum : resultData) {
            OrganizationExtendDTO extend = resultDatum.getExtend();
            OrganizationExtendResult extendResult = BeanCopyUtils.copyProperties(extend, OrganizationExtendResult.class);
            OrganizationResult result = BeanCopyUtils.copyProperties(resultDatum, OrganizationResult.class);
            result.setExtend(extendResult);
            resultList.add(result);
        }
        //zoneId集合
        QueryZoneUnitParam queryZoneUnitParam = new QueryZoneUnitParam();
        queryZoneUnitParam.setUnitIds(ids);
        LansatecResult<List<ZoneUnitResultDTO>> zoneDetail = zoneFeignClient.findZoneDetailByUnitIds(queryZoneUnitParam);
        Map<String,String> unitZoneMap = new HashMap<>();
        // Zone names are merged only when the returned code equals the code checked here; on any
        // other code the map stays empty and every zoneName set below is null.
        if (Objects.equals(zoneDetail.getCode(),"00000000")) {
            List<ZoneUnitResultDTO> data = zoneDetail.getData();
            for (ZoneUnitResultDTO datum : data) {
                  String unitId = datum.getUnitId();
                  String zoneId = datum.getZoneId();
                  String zoneName = datum.getZoneName();
                // A unit in several zones gets their names joined by commas: rows (u1, A) then
                // (u1, B) give "A,B". A stored empty name counts as absent, so the next name
                // replaces it.
                if (StringUtils.isEmpty(unitZoneMap.get(unitId))){
                    unitZoneMap.put(unitId,zoneName);
                }else {
                    unitZoneMap.put(unitId,unitZoneMap.get(unitId)+","+zoneName);
                }
            }
        }
        //车辆码数据
        AddVehiclePersonForm addVehiclePersonForm = new AddVehiclePersonForm();
        // The form is sent with no fields set; counts come back keyed by company id.
        LansatecResult<List<VehicleCountCompany>> companyCountDate = vehicleFeignClient.getVehicleIdsCountByCompany(addVehiclePersonForm);
        Map<String,Integer> companyCountMap = new HashMap<>();
        if (Objects.equals(companyCountDate.getCode(),"00000000")) {
            List<VehicleCountCompany> data = companyCountDate.getData();
            for (VehicleCountCompany datum : data) {
                String companyId = datum.getCompanyId();
                Integer count = datum.getCount();
                // A repeated company id keeps the last count. These counts are later looked up by
                // organization id, so a unit whose id is not among the returned company ids gets a
                // null carNum.
                companyCountMap.put(companyId,count);
            }
        }

        // Skipped when nothing was listed, so no person count query is made with an empty id list.
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, OrganizationType> typeMap = new HashMap<>();
            List<OrgCountDTO> orgCountDTOS = organizationMapper.getPersonCount(ids);
            OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
            typeQueryDto.setIds(new ArrayList<>(typeIds));


            if (!CollectionUtils.isEmpty(orgCountDTOS)) {
                for (OrgCountDTO dto : orgCountDTOS) {
                    map.put(dto.getId(), dto.getCount());
                }
            }

            // Keyed by type id, from the types found at the start of the method.
            for (OrganizationType organizationType : organizationTypeList) {
                typeMap.put(organizationType.getId(), organizationType);
            }


            for (OrganizationResult result : resultList) {
                Integer count = map.get(result.getId());
                //单位所在zondName
                String zoneName = unitZoneMap.get(result.getId());
                result.setZoneName(zoneName);
                //车辆数据
                result.setCarNum(companyCountMap.get(result.getId()));

                // Organizations missing from the count query get 0 rather than null.
                if (count != null ) {
                    result.setPersonCount(count);
                } else {
                    result.setPersonCount(0);
                }

                OrganizationType organizationType = typeMap.get(result.getTypeId());
                // An unknown type gives an empty type name and a null hasLowerLevel; a known type
                // with a null name also gives an empty name.
                if (organizationType != null) {
                    String typeName = organizationType.getName();
                    result.setType(typeName == null ? "" : typeName);
                    result.setHasLowerLevel(organizationType.getHasLowerLevel());
                } else {
                    result.setType("");
                    result.setHasLowerLevel(null);
                }
            }
        }
        return LansatecResult.success(resultList);
    }

    /**
     * Runs in one transaction. The caller's company must own every given id and every organization
     * must have zero persons before anything is written; either failure returns a fail result with
     * no change made.
     */
    @Override
    @Transactional
    @LansatecParamsValidate
    public LansatecResult<Boolean> delete(DelOrganizationParam param, LansatecCallContext context) {
        String businessId = context.getCompany().getCompanyId();
        List<String> ids = param.getIds();
        List<Organization> orgByIds = organizationMapper.getOrgByIds(ids,businessId);
        // Fewer rows than ids means at least one id was not found for this business, e.g. three
        // ids with two rows found fails with code 53060411.
        if (orgByIds.size() != param.getIds().size()){
            return LansatecResult.fail("53060411",getMessage("53060411"));
        }
        List<OrgCountDTO> personCount = organizationMapper.getPersonCount(ids);
        // The first organization with a positive count stops the delete; organizations absent from
        // the count result are not checked here.
        for (OrgCountDTO orgCountDTO : personCount) {
            if(orgCountDTO.getCount()>0){
                return LansatecResult.fail("53003315","单位人员数量大于0，请将人员从单位中移除后再删除");
            }
        }

        // Organizations go first, then their person links. Both calls use the same id list and
        // share the transaction, so a runtime exception in the second rolls back the first.
        organizationMapper.batchDel(param.getIds(), System.currentTimeMillis(), context.getUser().getCaller(), businessId);
        personOrganizationMapper.deleteByOrgIds(param.getIds());
        return LansatecResult.success(true);
    }

    /**
     * Writes nothing and returns a success result that carries a fixed message string instead of a
     * new id.
     */
    @Override
    public LansatecResult<String> add(AddOrganizationParam param, LansatecCallContext context) {
        return LansatecResult.success("暂不支持新增单位");
    }
}
