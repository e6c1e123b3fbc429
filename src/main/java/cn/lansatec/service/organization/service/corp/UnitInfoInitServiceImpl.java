/*
 * Sets up organization data when an enterprise is added. init fetches the enterprise detail
 * remotely with retries. An enterprise whose ext3 equals CORP_TYPE_ADMIN gets its own organization
 * types initialized; any other enterprise is registered as a unit under each such enterprise.
 * Registration reads the super enterprise's unit type and root node, creating them through
 * initOrganizationType when absent, then inserts an Organization row and its extend row.
 * updateOrganization renames the organization whose id is the event's business id.
 */
package cn.lansatec.service.organization.service.corp;

import cn.lansatec.client.organization.common.enums.OrganizationTypeCodeEnum;
import cn.lansatec.client.organization.param.corp.EnterpriseInfoQueryParam;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.component.client.resource.ext.enterprise.param.EnterpriseBasicParam;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseDetailResult;
import cn.lansatec.component.client.resource.ext.enterprise.result.EnterpriseInfoResult;
import cn.lansatec.cwos.client.event.event.resource.EnterpriseChangeEvent;
import cn.lansatec.data.organization.dto.OrganizationExtendDTO;
import cn.lansatec.data.organization.dto.OrganizationTypeQueryDto;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.OrganizationType;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypePropertiesMapper;
import cn.lansatec.data.organization.mapper.OrganizationExtendMapper;
import cn.lansatec.service.organization.service.OrganizationUnitTypeServiceImpl;
import cn.lansatec.service.organization.service.corp.feign.EnterpriseFeignClient;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UnitInfoInitServiceImpl {

    @Resource
    private EnterpriseFeignClient enterpriseFeignClient;
    @Resource
    private OrganizationUnitTypeServiceImpl organizationUnitTypeService;
    @Resource
    private ImgStoreOrganizationMapper organizationMapper;
    @Resource
    private OrganizationExtendMapper organizationExtendMapper;
    @Resource
    private ImgStoreOrganizationTypeMapper orgTypeMapper;
    @Resource
    private ImgStoreOrganizationTypePropertiesMapper orgTypePropertiesMapper;

    private static final String CORP_TYPE_COMMON = "1";
    private static final String CORP_TYPE_ADMIN = "0";

    /**
     * 初始化企业事件
     *
     * @param enterprise
     * @throws ServiceException
     */
    @Transactional(rollbackFor = Exception.class)
    public void init(EnterpriseChangeEvent enterprise) throws ServiceException {
        String businessId = enterprise.getBusinessId();
        String businessName = enterprise.getBusinessName();
        EnterpriseBasicParam param = new EnterpriseBasicParam();
        param.setId(businessId);
        LansatecResult<EnterpriseDetailResult> detail = enterpriseFeignClient.detail(param);
        // Up to 10 retries, two seconds apart, follow the first call, so a detail lookup that
        // keeps failing makes 11 calls and waits about 20 seconds before giving up.
        int waitTimes = 10;
        //重试数次
        while (!"00000000".equals(detail.getCode()) && waitTimes > 0) {
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying; the check below then throws,
                // because the last code is still not "00000000".
                Thread.currentThread().interrupt();
                break;
            }
            detail = enterpriseFeignClient.detail(param);
            waitTimes--;
        }
        // Any code other than "00000000", including the fallback's failure result, aborts with
        // IllegalStateException, which rolls the transaction back because rollbackFor covers all
        // exceptions.
        if (!"00000000".equals(detail.getCode())) {
            throw new IllegalStateException("Enterprise detail query failed, code: " + detail.getCode());
        }
        EnterpriseDetailResult corpDetail = detail.getData();
        boolean isSuperCorp = Objects.equals(CORP_TYPE_ADMIN, corpDetail.getExt3());
        if (isSuperCorp) {
            // Called through this, so Spring's transactional proxy is bypassed and the work joins
            // init's transaction instead of starting its own.
            this.initOrganizationType(businessId, businessName);
        } else {
            EnterpriseInfoQueryParam queryParam = new EnterpriseInfoQueryParam();
            queryParam.setCorpType(CORP_TYPE_ADMIN);
            LansatecResult<List<EnterpriseInfoResult>> queryResult = enterpriseFeignClient.query(queryParam);
            // The remote filter is repeated locally on ext3, so only enterprises whose ext3 equals
            // CORP_TYPE_ADMIN are processed, even if the query returns others.
            List<EnterpriseInfoResult> list = queryResult.getData().stream()
                    .filter(it -> CORP_TYPE_ADMIN.equals(it.getExt3())).collect(Collectors.toList());
            // Each super enterprise gets its own organization row for this enterprise, and every
            // row uses corpDetail's id.
            for (EnterpriseInfoResult superEnterprise : list) {
                this.initOrganizationInSuperCorp(superEnterprise, corpDetail);
            }
        }
    }

    public void initOrganizationInSuperCorp(EnterpriseInfoResult superEnterprise, EnterpriseDetailResult corpDetail) throws ServiceException {
        String superEnterpriseId = superEnterprise.getId();
        OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
        typeQueryDto.setBusinessId(superEnterpriseId);
        // Looks up the super enterprise's types coded UNIT that have status 0.
        typeQueryDto.setStatus(0);
        typeQueryDto.setCode(OrganizationTypeCodeEnum.UNIT.getCode());
        List<OrganizationType> organizationTypeList = orgTypeMapper.selectByCondition(typeQueryDto);
        // When none exist, the whole type tree is created first; the query below then runs again
        // either way.
        if (organizationTypeList.isEmpty()) {
            this.initOrganizationType(superEnterprise.getId(), superEnterprise.getName());
        }
        organizationTypeList = orgTypeMapper.selectByCondition(typeQueryDto);
        // get(0) throws IndexOutOfBoundsException if the list is still empty after initialization;
        // with several matches, the first one is used.
        OrganizationType type = organizationTypeList.get(0);
        // A null result from getParentNode is treated like an empty list.
        List<Organization> parentNode = Optional.ofNullable(organizationMapper.getParentNode(superEnterpriseId)).orElse(Collections.emptyList());
        if (parentNode.isEmpty()) {
            this.initOrganizationType(superEnterprise.getId(), superEnterprise.getName());
            parentNode = Optional.ofNullable(organizationMapper.getParentNode(superEnterpriseId)).orElse(Collections.emptyList());
        }
        // The first parent node's id becomes the parent, so the new unit sits directly under that
        // node.
        String rootId = parentNode.get(0).getId();
        Organization organization = new Organization();
        // The organization id reuses the enterprise id from the detail result instead of
        // generating one; the creation time below is in epoch milliseconds.
        organization.setId(corpDetail.getId());
        organization.setBusinessId(superEnterpriseId);
        organization.setTypeId(type.getId());
        organization.setName(corpDetail.getCorpName());
        organization.setCreateTime(System.currentTimeMillis());
        organization.setParentId(rootId);
        organization.setIsValid(1);
        organization.setIsDel((short) 0);
        organizationMapper.insertSelective(organization);

        // Each organization gets one extend row with a fresh UUID and all counters starting at
        // zero, linked by organization id and business id.
        OrganizationExtendDTO extendDTO = new OrganizationExtendDTO();
        extendDTO.setId(LansatecDateUtils.getUUID());
        extendDTO.setOrganizationId(corpDetail.getId());
        extendDTO.setBusinessId(superEnterpriseId);
        extendDTO.setCarportNum(0);
        extendDTO.setEmployeeCarNumber(0);
        extendDTO.setEmployeeNumber(0);
        extendDTO.setOrgCarNumber(0);
        extendDTO.setCreateTime(System.currentTimeMillis());
        organizationExtendMapper.insertSelective(extendDTO);
    }

    public void appendOrganization(String businessId) {

    }

    /**
     * The event's business id selects the row, and the event's business name becomes the new name.
     */
    public void updateOrganization(String businessId, EnterpriseChangeEvent event) {
        Organization organization = new Organization();
        organization.setName(event.getBusinessName());
        organization.setId(event.getBusinessId());
        organizationMapper.updateByPrimaryKey(organization);
    }


    /**
     * Creates the root type, then the park type under it, then the default types; this order
     * matters because initParkOrg needs the rootTypeId returned by initRootOrg.
     */
    @Transactional(rollbackFor = Exception.class)
    public void initOrganizationType(String superEnterpriseId, String businessName) throws ServiceException {
        String rootTypeId = organizationUnitTypeService.initRootOrg(superEnterpriseId, businessName);
        organizationUnitTypeService.initParkOrg(superEnterpriseId, businessName, rootTypeId);
        organizationUnitTypeService.defaultInitOrgType(superEnterpriseId, true);
    }
}
