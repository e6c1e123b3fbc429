/*
 * Manages a per-business tree of organizations. It creates, edits, deletes, enables and disables
 * organizations, links persons to them, and answers list, page, export, detail, name, area and
 * tree queries. Create, edit and delete write a SysLog row through saveSysLog and update unit-zone
 * links in the remote zone service. Person membership changes also create and run image-store sync
 * tasks. Most reads enrich rows the same way: they collect ids and type ids, fetch person counts
 * and organization types in bulk, then fill personCount, type and hasLowerLevel on each result.
 * Most methods take the business id from the parameter when it is set, else from the caller's
 * company, and build trees in memory by matching each parentId to an id.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.account.account.result.AcAccountDTO;
import cn.lansatec.client.account.account.service.AcAccountService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.organization.common.enums.OperationLogEnum;
import cn.lansatec.client.organization.common.enums.OrganizationTypeCodeEnum;
import cn.lansatec.client.organization.param.AcsDeviceRestructureConditionForm;
import cn.lansatec.client.organization.param.AcsRestructureQueryForm;
import cn.lansatec.client.organization.param.AddPersonOrgParam;
import cn.lansatec.client.organization.param.AddUnitZoneRefForm;
import cn.lansatec.client.organization.param.DelPersonOrgParam;
import cn.lansatec.client.organization.param.DelUnitZoneForm;
import cn.lansatec.client.organization.param.QueryZoneUnitParam;
import cn.lansatec.client.organization.param.organization.AddOrganizationParam;
import cn.lansatec.client.organization.param.organization.DelOrganizationParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationExtendDetailParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationExtendParam;
import cn.lansatec.client.organization.param.organization.EditOrganizationParam;
import cn.lansatec.client.organization.param.organization.NextTreeOrganizationParam;
import cn.lansatec.client.organization.param.organization.QueryOrganizationParam;
import cn.lansatec.client.organization.result.AcsDeviceNewResult;
import cn.lansatec.client.organization.result.AcsDeviceRestructureResult;
import cn.lansatec.client.organization.result.NextTreeOrganizationResult;
import cn.lansatec.client.organization.result.TreeOrganizationResult;
import cn.lansatec.client.organization.result.ZoneUnitResultDTO;
import cn.lansatec.client.organization.service.IOperationLogService;
import cn.lansatec.client.organization.service.OrganizationService;
import cn.lansatec.client.organization.service.store.result.OrganizationAreaResult;
import cn.lansatec.client.organization.service.store.result.OrganizationExtendDetailResult;
import cn.lansatec.client.organization.service.store.result.OrganizationExtendResult;
import cn.lansatec.client.organization.service.store.result.OrganizationResult;
import cn.lansatec.client.resource.user.param.UserGetsParam;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.client.resource.user.service.UserService;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.AddPersonOrgDTO;
import cn.lansatec.data.organization.dto.DelPersonOrgDTO;
import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonBatchUpdateDto;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.OrgCountDTO;
import cn.lansatec.data.organization.dto.OrgTreeDTO;
import cn.lansatec.data.organization.dto.OrganizationAreaRefDTO;
import cn.lansatec.data.organization.dto.OrganizationExtendDTO;
import cn.lansatec.data.organization.dto.OrganizationExtendDetailDTO;
import cn.lansatec.data.organization.dto.OrganizationTypeQueryDto;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.entity.Organization;
import cn.lansatec.data.organization.entity.OrganizationType;
import cn.lansatec.data.organization.entity.SysLog;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.data.organization.mapper.OrganizationAreaRefMapper;
import cn.lansatec.data.organization.mapper.OrganizationExtendDetailMapper;
import cn.lansatec.data.organization.mapper.OrganizationExtendMapper;
import cn.lansatec.data.organization.mapper.SysLogMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ToolUtil;
import cn.lansatec.service.organization.service.feign.CrkAccessFeignClient;
import cn.lansatec.service.organization.service.feign.ElevatorFeignClient;
import cn.lansatec.service.organization.service.feign.ZoneFeignClient;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Primary;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.utils.Collections3;

@Primary
@Service("coreOrganizationServiceImpl")
public class OrganizationServiceImpl extends AbstractImagStoreService implements OrganizationService {

    @Resource
    private ElevatorFeignClient elevatorFeignClient;

    @Resource
    private CrkAccessFeignClient crkAccessFeignClient;

    @Resource
    private ImgStoreOrganizationMapper imgStoreOrganizationMapper;

    @Resource
    private ImgStoreOrganizationTypeMapper imgStoreOrganizationTypeMapper;

    @Resource
    private OrganizationExtendMapper organizationExtendMapper;

    @Resource
    private OrganizationExtendDetailMapper organizationExtendDetailMapper;

    @Resource
    private OrganizationAreaRefMapper organizationAreaRefMapper;

    @Resource
    private ImgStorePersonMapper personMapper;

    @Resource
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;

    @Autowired
    private AcAccountService acAccountService;

    @Autowired
    private IOperationLogService operationLogService;

    @Autowired
    private UserService userService;

    @Autowired
    private SysLogMapper sysLogMapper;

    @Autowired
    private MessageSource messageSource;

    /**
     * Creates and runs the image-store group sync tasks after persons join or leave an
     * organization; addPerson and delPerson are its callers here.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    /**
     * Remote zone service that holds unit-to-zone links. add and edit push the zone ids from the
     * param, delete removes the links, and detail reads them back.
     */
    @Resource
    private ZoneFeignClient zoneFeignClient;

    /**
     * Values of the isDel flag: 1 marks a deleted row and 0 a live one. Queries built in this
     * class pass IS_NOT_DEL to leave deleted rows out, and single-row lookups compare against
     * IS_DEL.
     */
    private static final short IS_DEL = 1;

    protected static final short IS_NOT_DEL = 0;

    /**
     * Rows per page for the export in listByPage, read from download.rows.of.page, with 5000 when
     * the property is absent. It must be positive, because the page count divides by it.
     */
    @Value("${download.rows.of.page:5000}")
    private int rowsOfPage;

    /**
     * Creates an organization under an optional parent. It first checks the parent, or for a
     * parentless add the getParentNode result, and then name uniqueness among siblings. It then
     * writes the log, inserts the row and registers zone links, and returns the new id.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<String> add(AddOrganizationParam param, LansatecCallContext context) {
        // The business id falls back to the caller's company when the parameter leaves it blank;
        // the same fallback opens most methods below.
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }
        GetsOrganizationDTO getsOrganizationDTO = new GetsOrganizationDTO();
        getsOrganizationDTO.setBusinessId(businessId);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);
        // With a parent, the parent must be a live organization of this business, and its type
        // must allow children (hasLowerLevel 1). A parent whose type row is missing passes the
        // type check.
        if (!StringUtils.isEmpty(param.getParentId())) {
            getsOrganizationDTO.setId(param.getParentId());
            List<Organization> list = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
            if (CollectionUtils.isEmpty(list)) {
                return LansatecResult.fail("53003307", getMessage("53003307"));
            }

            Organization organization = list.get(0);
            OrganizationType organizationType = imgStoreOrganizationTypeMapper.selectByPrimaryKey(organization.getTypeId());
            if (organizationType != null && organizationType.getHasLowerLevel() != 1) {
                return LansatecResult.fail("53003306", getMessage("53003306"));
            }
        } else {
            // A parentless add is rejected when getParentNode already returns any organization for
            // the business.
            List<Organization> parent = imgStoreOrganizationMapper.getParentNode(businessId);
            if (!CollectionUtils.isEmpty(parent)) {
                return LansatecResult.fail("53003314", getMessage("53003314"));
            }
        }
        // The same DTO is reused for the duplicate-name check. Clearing id and setting name and
        // parentId makes the query look for a live organization with that name under the same
        // parent in this business.
        getsOrganizationDTO.setId(null);
        getsOrganizationDTO.setName(param.getName());
        getsOrganizationDTO.setParentId(param.getParentId());
        List<Organization> names = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        if (!CollectionUtils.isEmpty(names)) {
            return LansatecResult.fail("53003316", getMessage("53003316"));
        }
        // One millisecond value is used for both timestamps, so createTime equals lastUpdateTime
        // on a new row. The other fields come from the param; id, audit fields, isDel 0 and
        // isValid 1 are then forced over them.
        long time = System.currentTimeMillis();
        Organization organization = BeanCopyUtils.copyProperties(param, Organization.class);
        organization.setId(getPrimaryId());
        organization.setCreateTime(time);
        organization.setCreateUserId(context.getUser().getCaller());
        organization.setIsDel(IS_NOT_DEL);
        organization.setLastUpdateTime(time);
        organization.setLastUpdateUserId(context.getUser().getCaller());
        organization.setName(param.getName());
        organization.setParentId(param.getParentId());
        organization.setBusinessId(businessId);
        organization.setIsValid(1);
        // The log row is written before the insert. saveSysLog catches failures of its own insert
        // and only logs them, so a failed log write does not stop the add.
        SysLog logParam = new SysLog();
        logParam.setLogType(5);
        logParam.setRemark(OperationLogEnum.ORR_ADD.getName() + "-" + organization.getName());
        saveSysLog(logParam, context);
        imgStoreOrganizationMapper.insertSelective(organization);
        //新增单位与区域关联关系
        AddUnitZoneRefForm addUnitZoneRefForm = new AddUnitZoneRefForm();
        addUnitZoneRefForm.setUnitId(organization.getId());
        addUnitZoneRefForm.setUnitName(organization.getName());
        addUnitZoneRefForm.setZoneIds(param.getZoneIds());
        // Zone links are sent with the zone ids the param carries. The remote result is ignored,
        // and the new id is returned either way.
        zoneFeignClient.addUnitRef(addUnitZoneRefForm);
        return LansatecResult.success(organization.getId());
    }

    /**
     * Updates a live organization. A changed parent triggers the existence and cycle checks in
     * judgeNodeLevel, and a changed name triggers the sibling-name check. The method then
     * refreshes zone links and, when the caller sends them, the extension data and area refs.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditOrganizationParam param, LansatecCallContext context)
            throws ServiceException {
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }
        // The target must be a live organization of this business; otherwise the request fails
        // before any change is made.
        GetsOrganizationDTO getsOrganizationDTO = new GetsOrganizationDTO();
        getsOrganizationDTO.setId(param.getId());
        getsOrganizationDTO.setBusinessId(businessId);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);
        List<Organization> organizationList = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        if (CollectionUtils.isEmpty(organizationList)) {
            return LansatecResult.fail("53003310", getMessage("53003310"));
        }
        // res holds every organization of the business as tree nodes. judgeNodeLevel fills it when
        // reparenting; otherwise it is loaded only when the name check needs it, so the full list
        // is read at most once per edit.
        List<TreeOrganizationResult> res = null;
        Organization old = organizationList.get(0);
        // Starts from the param's fields and pins the id to the stored row. parentId and name are
        // set explicitly only after their checks pass.
        Organization edit = BeanCopyUtils.copyProperties(param, Organization.class);
        edit.setId(old.getId());
        // judgeNodeLevel throws when the new parent is missing, deleted, from another business, or
        // is the node itself or one of its descendants. That ServiceException becomes a failed
        // result carrying its code and message.
        if (!StringUtils.isEmpty(param.getParentId())) {
            try {
                res = judgeNodeLevel(param, businessId);
            } catch (ServiceException e) {
                return LansatecResult.fail(e.getCode(), e.getMessage());
            }
            edit.setParentId(param.getParentId());
        }
        if (!StringUtils.isEmpty(param.getName())) {
            if (res == null) {
                List<Organization> list = imgStoreOrganizationMapper.getAllOrg(businessId);
                res = BeanCopyUtils.copy(list, TreeOrganizationResult.class);
            }
            // Another organization with the same name under the effective parent rejects the edit;
            // the effective parent is the new parent if given, else the stored one. Example:
            // renaming B to C fails when C is already a child of the same parent. Keeping B's own
            // name passes, because B's own id is skipped.
            for (TreeOrganizationResult org : res) {
                if (org.getName().equals(param.getName()) && !org.getId().equals(param.getId())
                        && Objects.equals(org.getParentId(), StringUtils.isEmpty(param.getParentId()) ? old.getParentId() : param.getParentId())) {
                    return LansatecResult.fail("53003316", getMessage("53003316"));
                }
            }
            edit.setName(param.getName());
        }
        edit.setLastUpdateUserId(context.getUser().getCaller());
        edit.setLastUpdateTime(System.currentTimeMillis());
        //编辑机构, 记录操作日志"修改机构"
        SysLog logParam = new SysLog();
        logParam.setLogType(3);
        logParam.setRemark(OperationLogEnum.ORG_EDIT.getName() + "-" + edit.getName());
        saveSysLog(logParam, context);
        imgStoreOrganizationMapper.updateByPrimaryKeySelective(edit);
        //编辑单位与区域的关联关系
        AddUnitZoneRefForm addUnitZoneRefForm = new AddUnitZoneRefForm();
        addUnitZoneRefForm.setUnitId(edit.getId());
        addUnitZoneRefForm.setUnitName(edit.getName());
        addUnitZoneRefForm.setZoneIds(param.getZoneIds());
        // Zone links are re-sent on every edit with the param's zone ids, also when the name and
        // parent did not change.
        zoneFeignClient.addUnitRef(addUnitZoneRefForm);

        // Extension data and area refs are replaced only when the caller sends them.
        // saveOrUpdateExtendDetails may throw ServiceException, which passes out of edit after the
        // organization row has been updated.
        if (param.getExtend() != null) {
            saveOrUpdateExtendDetails(param, businessId);
        }
        if (param.getOfficeArea() != null || param.getPassableArea() != null) {
            saveAreaDetails(param, businessId);
        }
        return LansatecResult.success(Boolean.TRUE);

    }

    /**
     * Deletes a batch of organizations of one business, together with their person links and zone
     * links. It first checks that every id belongs to the business and that none is a top-level
     * organization.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> delete(DelOrganizationParam param, LansatecCallContext context) {
        //参数没有businessId, 从上下文中提取
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }


        // An empty or null id list changes nothing and still reports success.
        if (!CollectionUtils.isEmpty(param.getIds())) {
            // Every id must match an organization of this business. A shorter result means some id
            // is unknown or belongs elsewhere, and nothing is deleted.
            List<Organization> orgByIds = imgStoreOrganizationMapper.getOrgByIds(param.getIds(), businessId);
            if (orgByIds.size() != param.getIds().size()) {
                return LansatecResult.fail("53060411", getMessage("53060411"));
            }
            // Any id returned by getParentIdIsNull rejects the whole batch before any write.
            if (!CollectionUtils.isEmpty(imgStoreOrganizationMapper.getParentIdIsNull(param.getIds()))) {
                return LansatecResult.fail("53003313", getMessage("53003313"));
            }
            //记录操作日志"删除机构", 描述为拼接的机构名称
            String delName = orgByIds.get(0).getName();
            if (orgByIds.size() > 1) {
                for (int i = 1; i < orgByIds.size(); i++) {
                    delName = delName + "、" + orgByIds.get(i).getName();
                }
            }
            if (delName.length() > 100) {
                delName = delName.substring(0, 100) + "等";
            }
            SysLog logParam = new SysLog();
            logParam.setLogType(6);
            logParam.setRemark(OperationLogEnum.ORG_DELETE.getName() + "-" + delName);
            saveSysLog(logParam, context);
            // Only the listed ids are passed to batchDel; children of a deleted organization are
            // not collected here. Person links to these organizations are then removed, and the
            // zone service is asked to drop their unit links. Its answer is only logged.
            imgStoreOrganizationMapper.batchDel(param.getIds(), System.currentTimeMillis(), context.getUser().getCaller(), businessId);
            imgStorePersonOrganizationMapper.deleteByOrgIds(param.getIds());
            //删除单位与区域的关联
            DelUnitZoneForm delUnitZoneForm = new DelUnitZoneForm();
            delUnitZoneForm.setUnitIds(param.getIds());
            LansatecResult<Boolean> data = zoneFeignClient.delUnit(delUnitZoneForm);
            logger.info("删除关联机构{}", data.getData());
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Looks the caller up through the user service by id and returns the first match. It returns
     * null, after an error log, when the call fails or finds nothing, so callers must check for
     * null.
     */
    private UserQueryResult getByUserId(String userId, LansatecCallContext context) throws ServiceException {
        UserGetsParam param = new UserGetsParam();
        param.setIds(Lists.newArrayList(userId));
        LansatecResult<List<UserQueryResult>> userList = userService.gets(param, context);
        if (userList.isSuccess() && !CollectionUtils.isEmpty(userList.getData())) {
            return userList.getData().get(0);
        } else {
            logger.error("通过登录用户查询机构，查询登录用户失败：{}，{}，{}", userId, userList.getCode(), userList.getMessage());
            return null;
        }
    }

    /**
     * Collects the organizations the calling user can reach. The user's login id leads to an
     * account, the account's personId to that person's organization links, and those organizations
     * plus all their descendants are gathered. A person without links, or an account without
     * personId, yields an empty success. An unknown user fails, and a ServiceException from the
     * account lookup becomes a failed result whose message is resolved for the current locale.
     */
    private LansatecResult<List<String>> getOrgIdsByLoginUser(String businessId, LansatecCallContext context) {
        Set<String> orgAllIds = new HashSet<>();
        try {
            String userId = context.getUser().getCaller();
            logger.info("通过登录用户查询机构：{}", userId);
            UserQueryResult user = getByUserId(userId, context);

            if (user != null) {
                AcAccountDTO account = getAccountById(user.getLoginId());
                String personId = account.getPersonId();
                if (StringUtils.isNotBlank(personId)) {
                    ImgStorePersonOrganization personOrganization = new ImgStorePersonOrganization();
                    personOrganization.setPersonId(personId);
                    List<ImgStorePersonOrganization> organizationList = imgStorePersonOrganizationMapper.select(personOrganization);
                    if (!CollectionUtils.isEmpty(organizationList)) {
                        List<String> orgIds = Collections3.extractToList(organizationList, "orgId");
                        orgAllIds.addAll(orgIds);

                        // Each round replaces orgIds with the children of the previous round, so
                        // the loop walks one level per query and stops at the first level without
                        // children. The set drops organizations reached twice. Example: links to
                        // A, where A has B and C and B has D, add {A}, then {B, C}, then {D}, then
                        // stop.
                        while (true) {
                            List<Organization> organizations = imgStoreOrganizationMapper.getOrgByParentIds(orgIds, businessId);
                            List<TreeOrganizationResult> resByPIds = BeanCopyUtils.copy(organizations, TreeOrganizationResult.class);
                            if (CollectionUtils.isEmpty(resByPIds)) {
                                break;
                            }
                            orgIds = Collections3.extractToList(resByPIds, "id");

                            orgAllIds.addAll(orgIds);
                        }
                    }
                }

                return LansatecResult.success(new ArrayList<>(orgAllIds));
            }

            return LansatecResult.fail("00000001", getMessage("00000001"));
        } catch (ServiceException e) {
            String errorMessage = messageSource.getMessage(e.getCode(), null, LocaleContextHolder.getLocale());
            logger.error("通过登录用户查询机构：{}，{}", e.getCode(), errorMessage);
            return LansatecResult.fail(e.getCode(), errorMessage);
        }
    }



    @Override
    public LansatecResult<List<TreeOrganizationResult>> tree(NextTreeOrganizationParam param, LansatecCallContext context)
            throws ServiceException {
        List<Organization> allOrg;
        // Only the context's company is used here; any businessId on the param is ignored.
        String businessId = context.getCompany().getCompanyId();
        List<TreeOrganizationResult> res;
        // Without a parent, the whole business is loaded and passed through ToolUtil.distinctByKey
        // keyed on id. With a parent, only its descendants are loaded, and the parent node itself
        // is not part of res.
        if (StringUtils.isBlank(param.getParentId())) {
            allOrg = imgStoreOrganizationMapper.getAllOrg(businessId);
            res = BeanCopyUtils.copy(allOrg, TreeOrganizationResult.class);
            res = res.stream().filter(ToolUtil.distinctByKey(TreeOrganizationResult::getId)).collect(Collectors.toList());
        } else {
            res = getTreeByParentId(param.getParentId(), businessId);
        }
        addPersonCount(res);
        addTypeName(res, businessId);


        // Each node is linked under the first node whose id equals its parentId, and nodes without
        // such a node in res become roots. In a parentId request the parent is absent, so its
        // direct children become the roots. Example: P (no parent), A (parent P), B (parent A)
        // give one root P with child A and grandchild B.
        List<TreeOrganizationResult> tree = new ArrayList<>();
        outter:
        for (TreeOrganizationResult nodeX : res) {
            boolean mark = false;
            for (TreeOrganizationResult nodeY : res) {
                if (nodeX.getParentId() != null && nodeX.getParentId().equals(nodeY.getId())) {
                    mark = true;
                    if (nodeY.getChildren() == null) {
                        nodeY.setChildren(new ArrayList<>());
                    }
                    nodeY.getChildren().add(nodeX);
                    continue outter;
                }
            }
            if (!mark) {
                tree.add(nodeX);
            }
        }
        // Levels start at 1 for roots and grow by one per generation.
        addLevel(tree, 1);
        return LansatecResult.success(tree);
    }

    /**
     * Returns every descendant of parentId in the business, gathered level by level with one
     * getOrgByParentIds query per level. Nodes come back flat, without children set, and the start
     * node is not included. An id without children gives an empty list.
     */
    private List<TreeOrganizationResult> getTreeByParentId(String parentId, String businessId) {
        List<String> parentIdList = new ArrayList<>();
        parentIdList.add(parentId);
        List<Organization> resultOnce;
        List<Organization> resultAll = new ArrayList<>();
        while (!CollectionUtils.isEmpty(parentIdList)) {
            resultOnce = imgStoreOrganizationMapper.getOrgByParentIds(parentIdList, businessId);
            if (CollectionUtils.isEmpty(resultOnce)) {
                break;
            }
            resultAll.addAll(resultOnce);
            parentIdList.clear();
            for (Organization organization : resultOnce) {
                parentIdList.add(organization.getId());
            }
        }
        return BeanCopyUtils.copy(resultAll, TreeOrganizationResult.class);
    }

    /**
     * Descends level by level like getTreeByParentId, but through gets(dto), so whatever filters
     * the dto carries apply at every level. A filtered-out node also hides its descendants,
     * because only returned rows seed the next level. The dto is changed in place: parentId is
     * cleared and parentIds is reset each round. With retainParent 1, the start organization is
     * appended by primary key without those filters.
     */
    private List<Organization> getListByParentId(GetsOrganizationDTO dto, Integer retainParent) {
        List<String> parentIdList = new ArrayList<>();
        String parentId = dto.getParentId();
        parentIdList.add(parentId);
        dto.setParentId(null);
        List<Organization> resultOnce;
        List<Organization> resultAll = new ArrayList<>();
        while (!CollectionUtils.isEmpty(parentIdList)) {
            dto.setParentIds(parentIdList);
            resultOnce = imgStoreOrganizationMapper.gets(dto);
            if (CollectionUtils.isEmpty(resultOnce)) {
                break;
            }
            resultAll.addAll(resultOnce);
            parentIdList.clear();
            for (Organization organization : resultOnce) {
                parentIdList.add(organization.getId());
            }
        }
        if (retainParent != null && retainParent == 1) {
            //保留父级
            Organization organization = imgStoreOrganizationMapper.selectByPrimaryKey(parentId);
            resultAll.add(organization);
        }

        return resultAll;
    }

    /**
     * Loads the organizations getNextOrg returns for the parent and business, then enriches them
     * with one person-count query and one type query for all of them. A missing count becomes 0; a
     * missing type gives an empty type name and null hasLowerLevel.
     */
    @Override
    public LansatecResult<List<NextTreeOrganizationResult>> getNextTree(NextTreeOrganizationParam param,
                                                                         LansatecCallContext context) {
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }
        List<NextTreeOrganizationResult> res = BeanCopyUtils
                .copy(imgStoreOrganizationMapper.getNextOrg(param.getParentId(), businessId), NextTreeOrganizationResult.class);
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        for (NextTreeOrganizationResult nextTreeOrganizationResult : res) {
            ids.add(nextTreeOrganizationResult.getId());
            typeIds.add(nextTreeOrganizationResult.getTypeId());
        }
        // Skipped for an empty result, so the bulk queries never run without ids.
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, OrganizationType> typeMap = new HashMap<>();
            List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(ids);
            OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<OrganizationType> orgTypeList = imgStoreOrganizationTypeMapper.select(typeQueryDto);
            for (OrgCountDTO dto : orgCountDTOS) {
                map.put(dto.getId(), dto.getCount());
            }
            if (!CollectionUtils.isEmpty(orgTypeList)) {
                for (OrganizationType organizationType : orgTypeList) {
                    typeMap.put(organizationType.getId(), organizationType);
                }
            }

            for (NextTreeOrganizationResult nextTreeOrganizationResult : res) {
                Integer count = map.get(nextTreeOrganizationResult.getId());
                if (count != null) {
                    nextTreeOrganizationResult.setPersonCount(count);
                } else {
                    nextTreeOrganizationResult.setPersonCount(0);
                }
                OrganizationType organizationType = typeMap.get(nextTreeOrganizationResult.getTypeId());
                if (organizationType != null) {
                    String typeName = organizationType.getName();
                    nextTreeOrganizationResult.setType(typeName == null ? "" : typeName);
                    nextTreeOrganizationResult.setHasLowerLevel(organizationType.getHasLowerLevel());
                } else {
                    nextTreeOrganizationResult.setType("");
                    nextTreeOrganizationResult.setHasLowerLevel(null);
                }

            }
        }
        return LansatecResult.success(res);
    }

    /**
     * Links persons to an organization. Persons already linked are skipped, the rest are checked
     * and inserted, their lastUpdateTime is refreshed, and add sync tasks are run.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> addPerson(AddPersonOrgParam personOrgParam, LansatecCallContext context) {
        // An empty person list fails here, while delPerson accepts one as a no-op.
        if (CollectionUtils.isEmpty(personOrgParam.getPersonIds())) {
            return LansatecResult.fail("53060411", getMessage("53060411"));
        }
        // The organization must be live and belong to the caller's company, even when the param
        // names another business. A missing, deleted or foreign organization fails with the same
        // code.
        Organization personOrg = imgStoreOrganizationMapper.selectByPrimaryKey(personOrgParam.getOrganizationId());
        if (personOrg == null || personOrg.getIsDel() == IS_DEL) {
            return LansatecResult.fail("53003310", getMessage("53003310"));
        }
        if (!context.getCompany().getCompanyId().equals(personOrg.getBusinessId())) {
            return LansatecResult.fail("53003310", getMessage("53003310"));
        }
        //已存在的id对应关系
        List<String> personIds = imgStoreOrganizationMapper
                .getPersonIdInRef(BeanCopyUtils.copyProperties(personOrgParam, AddPersonOrgDTO.class));
        // Persons already linked are removed from the param's list in place, so that list must be
        // mutable. If every person was already linked, the call succeeds without any write.
        if (!CollectionUtils.isEmpty(personIds)) {
            personOrgParam.getPersonIds().removeAll(personIds);
        }
        if (CollectionUtils.isEmpty(personOrgParam.getPersonIds())) {
            return LansatecResult.success(Boolean.TRUE);
        }

        // Every remaining person must be live and belong to the param's business, or to the
        // caller's company when none is given. One missing person rejects the whole request before
        // any link is written.
        ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
        dto.setIds(personOrgParam.getPersonIds());
        dto.setBusinessId(
                StringUtils.isEmpty(personOrgParam.getBusinessId()) ? context.getCompany().getCompanyId() : personOrgParam.getBusinessId());
        dto.setIsDel(DelStatusEnum.NORAML.getCode());
        if (personMapper.gets(dto).size() != personOrgParam.getPersonIds().size()) {
            return LansatecResult.fail("53003311", getMessage("53003311"));
        }
        List<ImgStorePersonOrganization> list = new ArrayList<>();
        ImgStorePersonOrganization org;
        // All new link rows share one timestamp and the caller as creator and updater, and each
        // row gets its own primary id.
        long time = System.currentTimeMillis();
        for (String id : personOrgParam.getPersonIds()) {
            org = new ImgStorePersonOrganization();
            org.setCreateTime(time);
            org.setCreateUserId(context.getUser().getCaller());
            org.setId(getPrimaryId());
            org.setLastUpdateTime(time);
            org.setLastUpdateUserId(context.getUser().getCaller());
            org.setOrgId(personOrgParam.getOrganizationId());
            org.setPersonId(id);
            list.add(org);
        }
        imgStoreOrganizationMapper.batchInsert(list);

        ImgStorePersonBatchUpdateDto record = new ImgStorePersonBatchUpdateDto();
        record.setIds(personOrgParam.getPersonIds());
        record.setLastUpdateTime(System.currentTimeMillis());
        personMapper.updateBatchByIds(record);

        // addGroupPersonSynTask receives true for an add (delPerson passes false) and returns
        // image ids. Each id is handled through a parallel stream on the common fork-join pool,
        // and forEach returns only after every id has been handled.
        List<String> imageIdResultList = cpImageStorePersonSynManager.addGroupPersonSynTask(personOrgParam.getOrganizationId(),
                personOrgParam.getPersonIds(), true);
        if (Collections3.isNotEmpty(imageIdResultList)) {
            imageIdResultList.parallelStream()
                    .forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Removes persons from an organization of the param's business, or the caller's company, and
     * runs removal sync tasks for them.
     */
    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> delPerson(DelPersonOrgParam personOrgParam, LansatecCallContext context) {
        //参数没有businessId, 从上下文中提取
        String businessId;
        if (StringUtils.isNotBlank(personOrgParam.getBusinessId())) {
            businessId = personOrgParam.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }

        // Unlike the other single-organization lookups in this class, this DTO leaves isDel unset.
        GetsOrganizationDTO getsOrganizationDTO = new GetsOrganizationDTO();
        getsOrganizationDTO.setId(personOrgParam.getOrganizationId());

        getsOrganizationDTO.setBusinessId(businessId);
        List<Organization> organizationList = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        if (CollectionUtils.isEmpty(organizationList)) {
            return LansatecResult.fail("53003310", getMessage("53003310"));
        }
        // An empty person list changes nothing and still succeeds. Otherwise the links are
        // removed, the persons' lastUpdateTime is refreshed, and removal sync tasks (flag false)
        // are created and run in parallel as in addPerson.
        if (!CollectionUtils.isEmpty(personOrgParam.getPersonIds())) {
            imgStoreOrganizationMapper.delPerson(BeanCopyUtils.copyProperties(personOrgParam, DelPersonOrgDTO.class));

            ImgStorePersonBatchUpdateDto record = new ImgStorePersonBatchUpdateDto();
            record.setIds(personOrgParam.getPersonIds());
            record.setLastUpdateTime(System.currentTimeMillis());
            personMapper.updateBatchByIds(record);

            List<String> imageIdResultList = cpImageStorePersonSynManager.addGroupPersonSynTask(personOrgParam.getOrganizationId(),
                    personOrgParam.getPersonIds(), false);
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream()
                        .forEach(imageId -> cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId));
            }
        }

        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Fetches an account by login id and turns every unusable answer into a ServiceException. That
     * covers a null result, a code other than "00000000" (the code this class treats as success),
     * and missing data. Callers therefore get either a non-null account or an exception.
     */
    protected AcAccountDTO getAccountById(String loginId) throws ServiceException {
        LansatecResult<AcAccountDTO> result = acAccountService.getAcAccountById(loginId);
        if (result == null) {
            throw new ServiceException("56000001", getMessage("56000001"));
        }
        if (!"00000000".equals(result.getCode())) {
            throw new ServiceException(result.getCode(), result.getMessage());
        }
        if (result.getData() == null) {
            throw new ServiceException("56000043", getMessage("56000043"));
        }
        return result.getData();
    }

    /**
     * Lists live organizations matching the param. The list can be narrowed to those the caller
     * can reach, and can descend through the parent's subtree; each row is enriched with person
     * count and type data.
     */
    @Override
    public LansatecResult<List<OrganizationResult>> getList(QueryOrganizationParam param, LansatecCallContext context) {
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }
        List<String> orgIds = new ArrayList<>();
        // byLoginUser restricts the result to organizations the caller can reach. A failed lookup
        // is passed through, and an empty reach returns an empty list at once instead of querying
        // without an id filter.
        if (param.getByLoginUser() != null && param.getByLoginUser()) {
            LansatecResult<List<String>> orgIdsByLoginUser = getOrgIdsByLoginUser(businessId, context);
            if (!orgIdsByLoginUser.isSuccess()) {
                return LansatecResult.fail(orgIdsByLoginUser.getCode(), orgIdsByLoginUser.getMessage());
            } else if (CollectionUtils.isEmpty(orgIdsByLoginUser.getData())) {
                return LansatecResult.success(new ArrayList<>());
            }
            orgIds = orgIdsByLoginUser.getData();
        }

        GetsOrganizationDTO getsOrganizationDTO = BeanCopyUtils.copyProperties(param, GetsOrganizationDTO.class);
        getsOrganizationDTO.setBusinessId(businessId);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);
        // When both the reach and requested ids exist, only their intersection is queried.
        // Example: reach {A, B, C} and request {B, D} leave {B}; reach {A} and request {D} leave
        // nothing and return an empty list. The requested ids copied into the DTO are overwritten
        // by this set.
        if (!CollectionUtils.isEmpty(orgIds)) {
            List<String> ids = param.getIds();
            if (!CollectionUtils.isEmpty(ids)) {
                //保留页面传过来的ids和通过用户查询获取到的ids的交集
                orgIds.retainAll(ids);

                if (CollectionUtils.isEmpty(orgIds)) {
                    return LansatecResult.success(new ArrayList<>());
                }
            }

            getsOrganizationDTO.setIds(orgIds);
        }

        List<Organization> resultData;
        // Cascade needs both a parentId and hasCascade 1. It replaces the single gets query with
        // the level-by-level descent of getListByParentId, adding the parent too when retainParent
        // is 1.
        if (StringUtils.isNotBlank(param.getParentId()) && param.getHasCascade() != null && param.getHasCascade() == 1) {
            //hasCascade为1时级联查询下级机构
            resultData = getListByParentId(getsOrganizationDTO, param.getRetainParent());
        } else {
            resultData = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        }
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        for (Organization organization : resultData) {
            ids.add(organization.getId());
            typeIds.add(organization.getTypeId());
        }
        // Enrichment works as in getNextTree: counts default to 0, and unknown types give an empty
        // type name and null hasLowerLevel.
        List<OrganizationResult> resultList = BeanCopyUtils.copy(resultData, OrganizationResult.class);
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, OrganizationType> typeMap = new HashMap<>();
            List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(ids);
            OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<OrganizationType> orgTypeList = imgStoreOrganizationTypeMapper.select(typeQueryDto);
            if (!CollectionUtils.isEmpty(orgCountDTOS)) {
                for (OrgCountDTO dto : orgCountDTOS) {
                    map.put(dto.getId(), dto.getCount());
                }
            }
            if (!CollectionUtils.isEmpty(orgTypeList)) {
                for (OrganizationType organizationType : orgTypeList) {
                    typeMap.put(organizationType.getId(), organizationType);
                }
            }

            for (OrganizationResult result : resultList) {
                Integer count = map.get(result.getId());
                if (count != null) {
                    result.setPersonCount(count);
                } else {
                    result.setPersonCount(0);
                }
                OrganizationType organizationType = typeMap.get(result.getTypeId());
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
     * Returns one page of live organizations matching the param, enriched like getList, along with
     * the total count.
     */
    @Override
    public LansatecResult<LansatecPageAble<OrganizationResult>> getPage(QueryOrganizationParam param, LansatecPageInfo page,
                                                                          LansatecCallContext context) {
        String businessId;
        if (StringUtils.isNotBlank(param.getBusinessId())) {
            businessId = param.getBusinessId();
        } else {
            businessId = context.getCompany().getCompanyId();
        }
        // PageHelper applies the paging to the next MyBatis query on this thread. The gets call
        // must therefore stay the first query after startPage, and the list it returns is a Page
        // that carries the total.
        PageHelper.startPage(page.getCurrentPage(), page.getPageSize());
        GetsOrganizationDTO getsOrganizationDTO = BeanCopyUtils.copyProperties(param, GetsOrganizationDTO.class);
        getsOrganizationDTO.setBusinessId(businessId);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);
        Page<Organization> pageData = (Page<Organization>) imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        List<Organization> resultData = pageData.getResult();
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        for (Organization organization : resultData) {
            ids.add(organization.getId());
            typeIds.add(organization.getTypeId());
        }
        List<OrganizationResult> resultList = BeanCopyUtils.copy(resultData, OrganizationResult.class);
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, OrganizationType> typeMap = new HashMap<>();
            List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(ids);
            OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<OrganizationType> orgTypeList = imgStoreOrganizationTypeMapper.select(typeQueryDto);
            if (!CollectionUtils.isEmpty(orgCountDTOS)) {
                for (OrgCountDTO dto : orgCountDTOS) {
                    map.put(dto.getId(), dto.getCount());
                }
            }
            if (!CollectionUtils.isEmpty(orgTypeList)) {
                for (OrganizationType organizationType : orgTypeList) {
                    typeMap.put(organizationType.getId(), organizationType);
                }
            }

            for (OrganizationResult result : resultList) {
                Integer count = map.get(result.getId());
                if (count != null) {
                    result.setPersonCount(count);
                } else {
                    result.setPersonCount(0);
                }
                OrganizationType organizationType = typeMap.get(result.getTypeId());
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

        // The total comes from PageHelper's count query, not from the size of the enriched list.
        LansatecPageAble<OrganizationResult> pageAble = new LansatecPageAble<>(resultList, page, pageData.getTotal());
        return LansatecResult.success(pageAble);
    }

    /**
     * Returns all matching live organizations in one list, read in pages of rowsOfPage rows. Each
     * row is enriched with person count, type, device names split by online status, and floor
     * names from two remote services.
     */
    @Override
    public LansatecResult<List<OrganizationResult>> listByPage(QueryOrganizationParam param,
                                                                LansatecCallContext context) throws ServiceException {
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        try {
            GetsOrganizationDTO dto = BeanCopyUtils.copyProperties(param, new GetsOrganizationDTO());
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            dto.setBusinessId(businessId);
            long s1 = System.currentTimeMillis();
            int totalCount = imgStoreOrganizationMapper.count(dto);
            long e1 = System.currentTimeMillis();
            logger.info("机构导出查询总数{},耗时{}毫秒", totalCount, (e1 - s1));
            // The page count is totalCount / rowsOfPage rounded up, with at least one page.
            // Example: 12001 rows with 5000 per page give 12001 % 5000 = 2001, so 2 + 1 = 3 pages;
            // 0 rows still run one query.
            int totalPage = 1;
            if (totalCount != 0) {
                totalPage = totalCount % rowsOfPage == 0 ? totalCount / rowsOfPage : totalCount / rowsOfPage + 1;
            }
            // Capacity is presized to the counted total. Rows added or removed between the count
            // and the page reads only change the final size.
            List<Organization> orgList = Lists.newArrayListWithCapacity(totalCount);
            for (int i = 1; i <= totalPage; i++) {
                PageHelper.startPage(i, rowsOfPage);
                // A fixed order on last update time, then id, keeps page boundaries stable, so
                // consecutive pages neither repeat nor skip rows while the data is unchanged.
                PageHelper.orderBy("LAST_UPDATE_TIME DESC, ID DESC");
                logger.info("分页查询机构信息列表,查询参数:[{}]", JSON.toJSONString(dto));
                long s2 = System.currentTimeMillis();
                Page<Organization> gets = (Page<Organization>) imgStoreOrganizationMapper.gets(dto);
                long e2 = System.currentTimeMillis();
                logger.info("机构导出第{}次分页查询,耗时{}毫秒", i, (e2 - s2));
                orgList.addAll(gets.getResult());
            }
            List<String> ids = new ArrayList<>();
            Set<String> typeIds = new HashSet<>();

            for (Organization organization : orgList) {
                ids.add(organization.getId());
                typeIds.add(organization.getTypeId());
            }
            List<OrganizationResult> resultList = BeanCopyUtils.copy(orgList, OrganizationResult.class);
            if (!CollectionUtils.isEmpty(ids)) {
                Map<String, Integer> map = new HashMap<>();
                Map<String, OrganizationType> typeMap = new HashMap<>();
                List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(ids);
                OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
                typeQueryDto.setIds(new ArrayList<>(typeIds));
                List<OrganizationType> orgTypeList = imgStoreOrganizationTypeMapper.select(typeQueryDto);
                if (!CollectionUtils.isEmpty(orgCountDTOS)) {
                    for (OrgCountDTO countDTO : orgCountDTOS) {
                        map.put(countDTO.getId(), countDTO.getCount());
                    }
                }
                if (!CollectionUtils.isEmpty(orgTypeList)) {
                    for (OrganizationType organizationType : orgTypeList) {
                        typeMap.put(organizationType.getId(), organizationType);
                    }
                }
                for (OrganizationResult orgResult : resultList) {
                    Integer count = map.get(orgResult.getId());
                    if (count != null) {
                        orgResult.setPersonCount(count);
                    } else {
                        orgResult.setPersonCount(0);
                    }
                    OrganizationType organizationType = typeMap.get(orgResult.getTypeId());
                    if (organizationType != null) {
                        String typeName = organizationType.getName();
                        orgResult.setType(typeName == null ? "" : typeName);
                        orgResult.setHasLowerLevel(organizationType.getHasLowerLevel());
                    } else {
                        orgResult.setType("");
                        orgResult.setHasLowerLevel(null);
                    }
                    //查询机构关联的设备
                    AcsDeviceRestructureConditionForm conditionForm = new AcsDeviceRestructureConditionForm();
                    // Each organization costs one device call here and one floor call below.
                    // Device names are split by status: "2" counts as online and any other value
                    // as offline, and each list is comma-joined without a leading comma. Example:
                    // D1 (2), D2 (1), D3 (2) give online "D1,D3" and offline "D2".
                    conditionForm.setOrgId(orgResult.getId());
                    conditionForm.setBusinessId(businessId);
                    LansatecResult<List<AcsDeviceNewResult>> deviceList = crkAccessFeignClient.listCondition(conditionForm);
                    if (!CollectionUtils.isEmpty(deviceList.getData())) {
                        String online = "";
                        String offline = "";
                        //按在线状态拼接设备名称
                        for (int i = 0; i < deviceList.getData().size(); i++) {
                            if ("2".equals(deviceList.getData().get(i).getDeviceOnlineStatus())) {
                                if ("".equals(online)) {
                                    online = online + deviceList.getData().get(i).getDeviceName();
                                } else {
                                    online = online + "," + deviceList.getData().get(i).getDeviceName();
                                }
                            } else {
                                if ("".equals(offline)) {
                                    offline = offline + deviceList.getData().get(i).getDeviceName();
                                } else {
                                    offline = offline + ',' + deviceList.getData().get(i).getDeviceName();
                                }
                            }
                        }
                        orgResult.setOnlineDevices(online);
                        orgResult.setOfflineDevices(offline);
                    }
                    //查询机构关联的楼层
                    AcsRestructureQueryForm acsPassRuleImageForm = new AcsRestructureQueryForm();
                    // Only the success code fills floorNames, with zone names comma-joined in the
                    // order returned. On any other code, floorNames keeps the value copied from
                    // the row.
                    acsPassRuleImageForm.setOrgId(orgResult.getId());
                    acsPassRuleImageForm.setBusinessId(businessId);
                    LansatecResult<List<AcsDeviceRestructureResult>> images = elevatorFeignClient.listCondition(acsPassRuleImageForm);
                    if (Objects.equals(images.getCode(), "00000000")) {
                        List<String> floorList = new ArrayList<>();
                        String zoneNames = "";
                        List<AcsDeviceRestructureResult> acsPassRuleImageResultDtoList = images.getData();
                        for (int i = 0; i < acsPassRuleImageResultDtoList.size(); i++) {
                            if (i > 0) {
                                zoneNames += ",";
                            }
                            zoneNames += acsPassRuleImageResultDtoList.get(i).getZoneName();
                            floorList.add(acsPassRuleImageResultDtoList.get(i).getZoneId());
                        }
                        orgResult.setFloorNames(zoneNames);
                    }
                }
            }
            return LansatecResult.success(resultList);
        } catch (Exception e) {
            // Any exception in the export, including one from a remote call, is logged by class
            // name and message and replaced by a ServiceException with one fixed code.
            logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
        }
        throw new ServiceException("53003317", getMessage("53003317"));
    }

    /**
     * Returns the first live organization of the caller's company matching the param, with person
     * count, type and level, or a success carrying null when none matches.
     */
    @Override
    public LansatecResult<OrganizationResult> detail(QueryOrganizationParam param, LansatecCallContext context) {

        // The business id here is always the caller's company. Filters copied from the param, such
        // as id, name or parentId, narrow the lookup.
        String businessId = context.getCompany().getCompanyId();

        GetsOrganizationDTO getsOrganizationDTO = BeanCopyUtils.copyProperties(param, GetsOrganizationDTO.class);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);
        getsOrganizationDTO.setBusinessId(businessId);

        List<Organization> resultData = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        Organization organization = null;
        if (!CollectionUtils.isEmpty(resultData)) {
            organization = resultData.get(0);
            String orgId = organization.getId();
            String typeId = organization.getTypeId();
            List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(Collections.singletonList(orgId));
            OrganizationType organizationType = imgStoreOrganizationTypeMapper.selectByPrimaryKey(typeId);

            OrganizationResult result = BeanCopyUtils.copyProperties(organization, OrganizationResult.class);

            if (!CollectionUtils.isEmpty(orgCountDTOS)) {
                result.setPersonCount(orgCountDTOS.get(0).getCount());
            } else {
                result.setPersonCount(0);
            }
            if (organizationType != null) {
                result.setType(organizationType.getName());
                result.setHasLowerLevel(organizationType.getHasLowerLevel());
            } else {
                result.setType("");
                result.setHasLowerLevel(null);
            }
            // A top-level organization gets level 1; other levels are left as copied.
            if (result.getParentId() == null) {
                result.setLevel(1);
            }
            result.setIsValid(organization.getIsValid());

            // Extension, area and zone data are added only when the type's code equals the UNIT
            // code. A missing extension row yields an empty extension object, and details are read
            // only when a stored extension exists.
            if (organizationType != null && Objects.equals(organizationType.getCode(), OrganizationTypeCodeEnum.UNIT.getCode())) {
                OrganizationExtendDTO extendDTO = Optional.ofNullable(organizationExtendMapper.selectByOrgId(orgId))
                        .orElse(new OrganizationExtendDTO());

                OrganizationExtendResult extendResult = BeanCopyUtils.copyProperties(extendDTO,OrganizationExtendResult.class);
                if (extendDTO.getId() != null) {
                    List<OrganizationExtendDetailDTO> detail = organizationExtendDetailMapper.selectByOrgId(orgId, businessId);
                    List<OrganizationExtendDetailResult> extendDetail =  BeanCopyUtils
                            .copy(detail,OrganizationExtendDetailResult.class);
                    extendResult.setDetail(extendDetail);
                }
                result.setExtend(extendResult);

                List<OrganizationAreaRefDTO> refDTOS = Optional.ofNullable(organizationAreaRefMapper.listByOrgId(orgId, businessId))
                        .orElse(Collections.emptyList());

                // refType 0 marks an office area and 1 a passable area; refs with other values
                // appear in neither list.
                List<String> officeArea = refDTOS.stream()
                        .filter(it -> it.getRefType() == 0)
                        .map(OrganizationAreaRefDTO::getAreaId)
                        .collect(Collectors.toList());

                List<String> passableArea = refDTOS.stream()
                        .filter(it -> it.getRefType() == 1)
                        .map(OrganizationAreaRefDTO::getAreaId)
                        .collect(Collectors.toList());
                result.setPassableArea(passableArea);
                result.setOfficeArea(officeArea);
                //查询机构所属区域
                QueryZoneUnitParam queryZoneUnitParam = new QueryZoneUnitParam();
                queryZoneUnitParam.setUnitIds(Collections.singletonList(organization.getId()));
                // A non-success code from the zone service leaves zoneIds empty instead of failing
                // the detail.
                LansatecResult<List<ZoneUnitResultDTO>> zoneDetail = zoneFeignClient.findZoneDetailByUnitIds(queryZoneUnitParam);
                List<String> zoneIds = new ArrayList<>();
                if (Objects.equals(zoneDetail.getCode(), "00000000")) {
                    List<ZoneUnitResultDTO> data = zoneDetail.getData();
                    zoneIds = data.stream().map(ZoneUnitResultDTO::getZoneId).collect(Collectors.toList());
                }
                result.setZoneIds(zoneIds);
            }

            return LansatecResult.success(result);
        }

        return LansatecResult.success(null);
    }

    /**
     * 根据机构id获取机构名称，入参id为空则  ids (list)为必填
     * @param param       QueryOrganizationParam
     * @param context     LansatecCallContext
     * @return 机构id与名称的映射
     */
    @Override
    public LansatecResult<Map<String,String>> listNames(QueryOrganizationParam param, LansatecCallContext context) {
        // Needs a single id or a non-empty id list, and the single id wins when both are given.
        // The company always comes from the context.
        if (param.getId() == null && (param.getIds() == null || param.getIds().isEmpty())) {
            return LansatecResult.fail("", "请输入查询参数");
        }
        String businessId = context.getCompany().getCompanyId();
        List<String> ids = new ArrayList<>();
        if (param.getId() != null) {
            ids.add(param.getId());
        } else {
            ids = param.getIds();
        }
        // Rows are mapped from id to name. Collectors.toMap throws IllegalStateException if two
        // rows share an id and NullPointerException for a null name.
        List<Organization> organizations = Optional.ofNullable(imgStoreOrganizationMapper.listNames(ids, businessId))
                .orElse(Collections.emptyList());
        Map<String, String> collect = organizations.stream().collect(Collectors.toMap(it -> it.getId(), v -> v.getName()));

        return LansatecResult.success(collect);
    }

    /**
     * Splits the organization's area refs into office (refType 0) and passable (every other
     * refType), whereas detail keeps only refType 1 as passable. An organization without refs
     * gives two empty lists.
     */
    @Override
    public LansatecResult<OrganizationAreaResult> listAreas(QueryOrganizationParam param, LansatecCallContext context) {
        String businessId = context.getCompany().getCompanyId();

        List<OrganizationAreaRefDTO> refDTOS = Optional.ofNullable(organizationAreaRefMapper.listByOrgId(param.getId(), businessId))
                .orElse(Collections.emptyList());
        List<String> office = new ArrayList<>();
        List<String> passable = new ArrayList<>();
        for (OrganizationAreaRefDTO refDTO : refDTOS) {
            if (refDTO.getRefType() == 0) {
                office.add(refDTO.getAreaId());
            } else {
                passable.add(refDTO.getAreaId());
            }
        }
        OrganizationAreaResult result = new OrganizationAreaResult();
        result.setOrganizationId(param.getId());
        result.setBusinessId(businessId);
        result.setOfficeArea(office);
        result.setPassableArea(passable);
        return LansatecResult.success(result);
    }

    /**
     * For each requested id, returns the names along its paths up to the top of the tree, top
     * first. selectAllType's rows are grouped by id; an id with several rows yields one path per
     * row, and process walks upward from each id.
     */
    @Override
    public LansatecResult<Map<String, List<String>>> getOrg(List<String> ids, String businessId,
                                                             LansatecCallContext lansatecContext) {
        List<OrgTreeDTO> orgTreeDTOS = imgStoreOrganizationMapper.selectAllType(businessId);
        Map<String, List<OrgTreeDTO>> treeDTOMap = new HashMap<>();

        // Each row is appended to the list for its id and removed from the source list, which is
        // empty once grouping ends.
        Iterator<OrgTreeDTO> iterator = orgTreeDTOS.iterator();
        while (iterator.hasNext()) {
            OrgTreeDTO orgTreeDTO = iterator.next();
            if (CollectionUtils.isEmpty(treeDTOMap.get(orgTreeDTO.getId()))) {
                List<OrgTreeDTO> list = new ArrayList<>();
                treeDTOMap.put(orgTreeDTO.getId(), list);
            }
            List<OrgTreeDTO> dtos = treeDTOMap.get(orgTreeDTO.getId());
            dtos.add(orgTreeDTO);
            treeDTOMap.put(orgTreeDTO.getId(), dtos);
            iterator.remove();
        }

        Map<String, List<String>> result = new HashMap<>(ids.size());

        // An id without rows maps to an empty list. A repeated id in ids appends its names a
        // second time to the same entry.
        for (String id : ids) {
            List<String> stringList = process(id, treeDTOMap);
            if (CollectionUtils.isEmpty(result.get(id))) {
                List<String> list = new ArrayList<>();
                result.put(id, list);
            }
            List<String> typeIdList = result.get(id);
            typeIdList.addAll(stringList);
            result.put(id, typeIdList);
        }

        return LansatecResult.success(result);
    }

    /**
     * Sets isValid to 1 on the first live organization matching the param, when it is 0 or null.
     * The business id defaults to the caller's company and is written back into the param. Returns
     * false when nothing matches.
     */
    @Override
    public LansatecResult<Boolean> enable(QueryOrganizationParam param, LansatecCallContext lansatecContext) {
        param.setBusinessId(StringUtils.isNotBlank(param.getBusinessId()) ? param.getBusinessId() : lansatecContext.getCompany().getCompanyId());
        Boolean result = updateIsValid(param, 0, 1);
        return LansatecResult.success(result);
    }

    /**
     * Mirror of enable: a current value of 1 or null becomes 0.
     */
    @Override
    public LansatecResult<Boolean> disable(QueryOrganizationParam param, LansatecCallContext lansatecContext) {
        param.setBusinessId(StringUtils.isNotBlank(param.getBusinessId()) ? param.getBusinessId() : lansatecContext.getCompany().getCompanyId());
        Boolean result = updateIsValid(param, 1, 0);
        return LansatecResult.success(result);
    }

    /**
     * Validates a reparent and returns the business's organizations as linked tree nodes, which
     * edit reuses. The new parent must be live and belong to this business. The node's descendants
     * are collected through judgeTreeNode, the node itself is added, and a parent among these ids
     * is rejected so no cycle can form. Example: with A→B→C, making C the parent of A yields {B,
     * C, A}, which contains C, so it fails.
     */
    private List<TreeOrganizationResult> judgeNodeLevel(EditOrganizationParam param, String businessId)
            throws ServiceException {
        List<TreeOrganizationResult> res = null;
        Organization parent = imgStoreOrganizationMapper.selectByPrimaryKey(param.getParentId());
        if (parent == null || parent.getIsDel() == IS_DEL) {
            throw new ServiceException("53003307", getMessage("53003307"));
        }
        if (!businessId.equals(parent.getBusinessId())) {
            throw new ServiceException("53003307", getMessage("53003307"));
        }
        List<Organization> list = imgStoreOrganizationMapper.getAllOrg(businessId);
        res = BeanCopyUtils.copy(list, TreeOrganizationResult.class);
        TreeOrganizationResult currentNode = null;
        for (TreeOrganizationResult org : res) {
            if (org.getId().equals(param.getId())) {
                currentNode = org;
                break;
            }
        }
        outter:
        for (TreeOrganizationResult nodeX : res) {
            for (TreeOrganizationResult nodeY : res) {
                if (nodeX.getParentId() != null && nodeX.getParentId().equals(nodeY.getId())) {
                    if (nodeY.getChildren() == null) {
                        nodeY.setChildren(new ArrayList<>());
                    }
                    nodeY.getChildren().add(nodeX);
                    continue outter;
                }
            }
        }
        if (currentNode != null) {
            List<String> values = new ArrayList<>();
            judgeTreeNode(currentNode.getChildren(), values);
            values.add(param.getId());
            if (values.contains(param.getParentId())) {
                //新的上级不能是自身或自身的下级
                throw new ServiceException("53060425", getMessage("53060425"));
            }
        }
        return res;
    }

    /**
     * Upserts the single extension row of an organization. It updates by organization id first,
     * and inserts with a fresh UUID and createTime when no row was updated. Any count other than
     * exactly one affected row throws; for example, an update hitting two rows fails. Stored
     * detail rows are deleted, and the sent ones inserted, only when the extension carries a
     * detail list.
     */
    private void saveOrUpdateExtendDetails(EditOrganizationParam param, String businessId) throws ServiceException {
        EditOrganizationExtendParam extend = param.getExtend();
        OrganizationExtendDTO organizationExtendDTO = BeanCopyUtils.copyProperties(extend, OrganizationExtendDTO.class);
        organizationExtendDTO.setBusinessId(businessId);
        organizationExtendDTO.setOrganizationId(param.getId());
        int update = organizationExtendMapper.updateByOrganizationId(organizationExtendDTO);
        if (update == 0) {
            organizationExtendDTO.setId(LansatecDateUtils.getUUID());
            organizationExtendDTO.setCreateTime(System.currentTimeMillis());
            update = organizationExtendMapper.insertSelective(organizationExtendDTO);
        }
        if (update != 1) {
            throw new ServiceException("2","2");
        }
        List<EditOrganizationExtendDetailParam> detailList = extend.getDetail();
        List<OrganizationExtendDetailDTO> detailDTOList = BeanCopyUtils.copy(detailList, OrganizationExtendDetailDTO.class);
        if (detailList != null) {
            organizationExtendDetailMapper.deleteByOrgId(param.getId(), businessId);
        }
        for (OrganizationExtendDetailDTO detailDTO : detailDTOList) {
            detailDTO.setOrganizationId(param.getId());
            detailDTO.setBusinessId(businessId);
            organizationExtendDetailMapper.insertSelective(detailDTO);
        }

    }

    /**
     * Replaces all area refs of the organization. Every existing ref is deleted, then passable
     * areas with refType 1 and office areas with refType 0 are inserted in one batch. A null list
     * counts as empty, so sending only officeArea clears the passable refs. Example: office [x]
     * with passable null leaves one ref, x with refType 0.
     */
    private void saveAreaDetails(EditOrganizationParam param, String businessId) {
        List<String> passableArea = param.getPassableArea() == null ? Collections.emptyList() : param.getPassableArea();
        String organizationId = param.getId();
        int type = 1;
        organizationAreaRefMapper.deleteAllByOrgId(organizationId, businessId);
        List<OrganizationAreaRefDTO> passableList = passableArea.stream().map(areaId -> {
            OrganizationAreaRefDTO refDTO = new OrganizationAreaRefDTO();
            refDTO.setAreaId(areaId);
            refDTO.setId(LansatecDateUtils.getUUID());
            refDTO.setRefType(type);
            refDTO.setOrgId(organizationId);
            refDTO.setBusinessId(businessId);
            refDTO.setCreateTime(System.currentTimeMillis());
            return refDTO;
        }).collect(Collectors.toList());
        List<String> officeArea = param.getOfficeArea() == null ? Collections.emptyList() : param.getOfficeArea();
        List<OrganizationAreaRefDTO> officeList = officeArea.stream().map(areaId -> {
            OrganizationAreaRefDTO refDTO = new OrganizationAreaRefDTO();
            refDTO.setAreaId(areaId);
            refDTO.setId(LansatecDateUtils.getUUID());
            refDTO.setRefType(0);
            refDTO.setOrgId(organizationId);
            refDTO.setBusinessId(businessId);
            refDTO.setCreateTime(System.currentTimeMillis());
            return refDTO;
        }).collect(Collectors.toList());
        passableList.addAll(officeList);
        if (passableList.size() > 0) {
            organizationAreaRefMapper.insertBatch(passableList);
        }
    }

    /**
     * Loads the first live organization matching the param and sets isValid to toValid only when
     * it is currently fromValid or null. The row is written back either way, so the result is true
     * whenever a match exists and the update reports a changed row, even if isValid kept its
     * value.
     */
    private Boolean updateIsValid(QueryOrganizationParam param,int fromValid,int toValid){
        GetsOrganizationDTO getsOrganizationDTO = BeanCopyUtils.copyProperties(param, GetsOrganizationDTO.class);
        getsOrganizationDTO.setIsDel(IS_NOT_DEL);

        List<Organization> resultData = imgStoreOrganizationMapper.gets(getsOrganizationDTO);
        Organization organization = null;
        if (!CollectionUtils.isEmpty(resultData)) {
            organization = resultData.get(0);
        }
        if (null != organization){
            if (null == organization.getIsValid() || fromValid == organization.getIsValid()) {
                organization.setIsValid(toValid);
            }
        }

        return null != organization && imgStoreOrganizationMapper.updateByPrimaryKeySelective(organization) > 0;
    }

    /**
     * Collects every name path from id up to the top of the tree and concatenates them. addOrg
     * gathers each path node-first, and reversing puts the top first. Example: C (name c) under B
     * (b) under A (a) gives the track [c, b, a], reversed to [a, b, c].
     */
    private List<String> process(String id, Map<String, List<OrgTreeDTO>> treeDTOMap) {
        List<List<String>> lists = new ArrayList<>();
        List<String> track = new ArrayList<>();
        List<String> result = new ArrayList<>();
        addOrg(id, track, treeDTOMap, lists);
        for (List<String> list : lists) {
            Collections.reverse(list);
            result.addAll(list);
        }
        return result;
    }

    /**
     * Depth-first walk up the parent links. Each row for the current id pushes its name and
     * recurses into its parentId. A null parent, or an id without rows, closes the path by saving
     * a copy of the track. A start id without rows therefore yields one empty path.
     */
    private void addOrg(String id, List<String> track, Map<String, List<OrgTreeDTO>> treeDTOMap, List<List<String>> lists) {
        if (null == id) {
            lists.add(new ArrayList<>(track));
            return;
        }
        List<OrgTreeDTO> dtos = treeDTOMap.get(id);
        if (CollectionUtils.isEmpty(dtos)) {
            lists.add(new ArrayList<>(track));
            return;
        }
        for (OrgTreeDTO dto : dtos) {
            track.add(dto.getName());
            addOrg(dto.getParentId(), track, treeDTOMap, lists);
            track.remove(dto.getName());
        }
    }

    /**
     * 向树状结构里添加级次
     *
     * @param tree
     * @param level
     */
    private void addLevel(List<TreeOrganizationResult> tree, int level) {
        // A null or empty children list ends the recursion, so leaves need no special case.
        if (!CollectionUtils.isEmpty(tree)) {
            for (TreeOrganizationResult result : tree) {
                result.setLevel(level);
                addLevel(result.getChildren(), level + 1);
            }
        }
    }

    /**
     * 向结果里添加人员数量
     *
     * @param res
     */
    private void addPersonCount(List<TreeOrganizationResult> res) {
        // Runs one bulk count query for all nodes; nodes missing from its result get 0.
        List<String> ids = new ArrayList<>();
        for (TreeOrganizationResult organizationResult : res) {
            ids.add(organizationResult.getId());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            List<OrgCountDTO> orgCountDTOS = imgStoreOrganizationMapper.getPersonCount(ids);
            for (OrgCountDTO dto : orgCountDTOS) {
                map.put(dto.getId(), dto.getCount());
            }

            for (TreeOrganizationResult organizationResult : res) {
                Integer count = map.get(organizationResult.getId());
                if (count != null) {
                    organizationResult.setPersonCount(count);
                } else {
                    organizationResult.setPersonCount(0);
                }
            }
        }
    }

    /**
     * Fills type name, hasLowerLevel and editable on each node. editable is looked up by type code
     * in the map OrganizationTypeCodeEnum.editable returns for the UNIT group, and defaults to 1
     * for codes not in it. A node whose type row is missing gets an empty name, hasLowerLevel 0
     * and editable 1, whereas the list methods set hasLowerLevel to null.
     */
    private void addTypeName(List<TreeOrganizationResult> res, String businessId) {
        Map<String, Integer> editableMap = OrganizationTypeCodeEnum.editable(OrganizationTypeCodeEnum.UNIT.getGroup());
        Set<String> typeIds = new HashSet<>();
        Map<String, OrganizationType> typeMap = new HashMap<>();
        for (TreeOrganizationResult result : res) {
            typeIds.add(result.getTypeId());
        }
        OrganizationTypeQueryDto typeQueryDto = new OrganizationTypeQueryDto();
        typeQueryDto.setIds(new ArrayList<>(typeIds));
        List<OrganizationType> orgTypeList = imgStoreOrganizationTypeMapper.select(typeQueryDto);
        if (!CollectionUtils.isEmpty(orgTypeList)) {
            for (OrganizationType organizationType : orgTypeList) {
                typeMap.put(organizationType.getId(), organizationType);
            }
        }

        for (TreeOrganizationResult result : res) {
            OrganizationType organizationType = typeMap.get(result.getTypeId());
            if (organizationType == null) {
                result.setType("");
                result.setHasLowerLevel(0);
                result.setEditable(1);
            } else {
                Integer editable = editableMap.get(organizationType.getCode());
                if (editable != null) {
                    result.setEditable(editable);
                } else {
                    result.setEditable(1);
                }
                String typeName = organizationType.getName();
                result.setType(typeName == null ? "" : typeName);
                result.setHasLowerLevel(organizationType.getHasLowerLevel());
            }
        }
    }


    /**
     * Completes a log row with id, caller, company, matching create and update timestamps, fixed
     * service and module codes, status 1 and the client IP. It reads the current HTTP request from
     * RequestContextHolder, so it must run on a thread bound to a servlet request. A failing
     * insert is only logged, and the caller continues.
     */
    private void saveSysLog(SysLog param, LansatecCallContext context) {
        param.setId(getPrimaryId());
        param.setLoginName(context.getUser().getCallerName());
        param.setContactPerson(param.getLoginName());
        param.setCreateUserId(context.getUser().getCaller());
        param.setCreateTime(System.currentTimeMillis());
        param.setLastUpdateTime(param.getCreateTime());
        param.setLastUpdateUserId(param.getCreateUserId());
        param.setBusinessId(context.getCompany().getCompanyId());

        param.setServiceCode("imgstoreApp");
        param.setModule("org");
        param.setStatus(1);

        ServletRequestAttributes requestAttributes =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        param.setIp(ToolUtil.getClientIp(request));

        try {
            sysLogMapper.addLog(param);
        } catch (Exception e) {
            logger.error("新增系统操作日志失败,失败原因是：{}", e);
        }
    }

    /**
     * Appends the ids of all nodes below children, depth-first, into values. It relies on the
     * children lists that judgeNodeLevel has linked beforehand.
     */
    private void judgeTreeNode(List<TreeOrganizationResult> children, List<String> values) {
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeOrganizationResult result : children) {
                values.add(result.getId());
                judgeTreeNode(result.getChildren(), values);
            }
        }
    }

}
