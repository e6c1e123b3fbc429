/*
 * Manages each business's tree of areas and the links between areas and units, validating writes
 * and enriching reads. Writes check that a parent is live, belongs to the business and allows
 * children, that names are unique within the business, that a business has only one root, and that
 * a move never places a node under itself or one of its descendants. Reads return flat lists, a
 * page, a single area, the rows under one parent, or a nested tree. Each read adds unit counts
 * from getUnitCount, and a type name and hasLowerLevel from the area types, using batched lookups.
 * Trees are built in memory by linking a flat list on parentId, and subtrees are gathered with one
 * query per level. The business is the parameter's businessId when it is not blank, and the
 * caller's company otherwise; tree always uses the company, and detail scopes only by the filters
 * it copies from its parameter.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.organization.param.AddAreaParam;
import cn.lansatec.client.organization.param.AddUnitAreaParam;
import cn.lansatec.client.organization.param.DelAreaParam;
import cn.lansatec.client.organization.param.DelUnitAreaParam;
import cn.lansatec.client.organization.param.EditAreaParam;
import cn.lansatec.client.organization.param.NextTreeAreaParam;
import cn.lansatec.client.organization.param.QueryAreaParam;
import cn.lansatec.client.organization.result.NextTreeAreaResult;
import cn.lansatec.client.organization.result.TreeAreaResult;
import cn.lansatec.client.organization.service.AreaService;
import cn.lansatec.client.organization.service.store.result.AreaResult;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.utils.LansatecDateUtils;
import cn.lansatec.data.organization.dto.AddUnitAreaDTO;
import cn.lansatec.data.organization.dto.AreaTypeQueryDTO;
import cn.lansatec.data.organization.dto.GetsAreaDTO;
import cn.lansatec.data.organization.dto.GetsOrganizationDTO;
import cn.lansatec.data.organization.dto.ImgStoreOrgBatchUpdateDTO;
import cn.lansatec.data.organization.dto.UnitCountDTO;
import cn.lansatec.data.organization.entity.Area;
import cn.lansatec.data.organization.entity.AreaType;
import cn.lansatec.data.organization.entity.ImgStoreUnitArea;
import cn.lansatec.data.organization.mapper.ImgStoreAreaMapper;
import cn.lansatec.data.organization.mapper.ImgStoreAreaTypeMapper;
import cn.lansatec.data.organization.mapper.ImgStoreOrganizationMapper;
import cn.lansatec.data.organization.mapper.ImgStoreUnitAreaMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ToolUtil;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * <p>功能描述: 区域管理实现</p>
 *
 */
@Primary
@Service("coreAreaServiceImpl")
public class AreaServiceImpl extends AbstractImagStoreService implements AreaService {

    /**
     * Reads and writes area rows, including the tree-walk, unit-count, soft-delete and area-unit
     * batch insert queries used below.
     */
    @Resource
    private ImgStoreAreaMapper imgStoreAreaMapper;

    /**
     * Checks that units exist for a business, and refreshes their last update time whenever their
     * area links change.
     */
    @Resource
    private ImgStoreOrganizationMapper organizationMapper;

    /**
     * Supplies area types. A type's hasLowerLevel decides whether an area may take children, and
     * it is copied onto results.
     */
    @Resource
    private ImgStoreAreaTypeMapper imgStoreAreaTypeMapper;

    /**
     * Removes area-unit links, either by area on delete or by area and unit list in delUnit.
     */
    @Resource
    private ImgStoreUnitAreaMapper imgStoreUnitAreaMapper;

    /**
     * isDel value of a deleted area. It is compared after primary-key lookups, so that a deleted
     * row counts as absent.
     */
    private static final short IS_DEL = 1;

    /**
     * isDel value of a live area. It is set on every new area and used as a query filter, so
     * deleted areas are ignored.
     */
    private static final short IS_NOT_DEL = 0;

    @Override
    @LansatecParamsValidate
    public LansatecResult<String> add(AddAreaParam addAreaParam, LansatecCallContext context) {
        // A blank businessId on the parameter falls back to the caller's company id. The chosen id
        // scopes every query below.
        String businessId;
        if(StringUtils.isNotBlank(addAreaParam.getBusinessId())) {
            businessId = addAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }
        GetsAreaDTO getsAreaDTO = new GetsAreaDTO();
        getsAreaDTO.setBusinessId(businessId);
        getsAreaDTO.setIsDel(IS_NOT_DEL);
        // When a parent is given, it must be a live area of this business. It is found by id
        // through the same DTO that the name check reuses.
        if (!StringUtils.isEmpty(addAreaParam.getParentId())) {
            getsAreaDTO.setId(addAreaParam.getParentId());
            // 如果父节点不为空,请检查父节点是否存在
            List<Area> list = imgStoreAreaMapper.gets(getsAreaDTO);
            if (CollectionUtils.isEmpty(list)) {
                // 请检查父区域是否存在
                return LansatecResult.fail("53015100", getMessage("53015100"));
            }
            //请检查父节点是否可以有子节点
            Area area = list.get(0);
            // A missing type does not block the insert. Only a type whose hasLowerLevel is
            // something other than 1 rejects the new child.
            AreaType areaType = imgStoreAreaTypeMapper.selectByPrimaryKey(area.getTypeId());
            if (areaType != null && areaType.getHasLowerLevel() != 1) {
                // 请检查父节点是否可以有子节点
                return LansatecResult.fail("53015101", getMessage("53015101"));
            }
        } else {
            // No parent means a new root, which is allowed only while this business has no root
            // yet, so each business keeps a single top node.
            List<Area> parent = imgStoreAreaMapper.getParentNode(businessId);
            if (!CollectionUtils.isEmpty(parent)) {
                // 已存在根节点 请填写父节点区域id或将已有根节点作为父节点
                return LansatecResult.fail("53015102", getMessage("53015102"));
            }
        }
        // Clearing the id is required because the DTO may still hold the parent id; without it,
        // the name search would only match the parent row. The name must be unique among all live
        // areas of the business, not just among siblings.
        getsAreaDTO.setId(null);
        getsAreaDTO.setName(addAreaParam.getName());
        List<Area> names = imgStoreAreaMapper.gets(getsAreaDTO);
        if (!CollectionUtils.isEmpty(names)) {
            // 区域名称重复，请填写其它区域名称
            return LansatecResult.fail("53015103", getMessage("53015103"));
        }

        // One timestamp serves as both the create time and the last update time, so a new row
        // shows them equal.
        long time = System.currentTimeMillis();

        // Copied fields the server owns are overwritten: a new primary id, audit fields from the
        // caller, live status and the resolved business id.
        Area area = BeanCopyUtils.copyProperties(addAreaParam, Area.class);
        area.setId(getPrimaryId());
        area.setCreateTime(time);
        area.setCreateUserId(context.getUser().getCaller());
        area.setIsDel(IS_NOT_DEL);
        area.setLastUpdateTime(time);
        area.setLastUpdateUserId(context.getUser().getCaller());
        area.setName(addAreaParam.getName());
        area.setParentId(addAreaParam.getParentId());
        area.setBusinessId(businessId);
        imgStoreAreaMapper.insertSelective(area);

        // Returns the generated id so the caller can refer to the new area.
        return LansatecResult.success(area.getId());
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditAreaParam editAreaParam, LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(editAreaParam.getBusinessId())) {
            businessId = editAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }
        // The target must exist, be live and belong to the resolved business; otherwise the call
        // returns 53015104.
        GetsAreaDTO getsAreaDTO = new GetsAreaDTO();
        getsAreaDTO.setId(editAreaParam.getId());
        getsAreaDTO.setBusinessId(businessId);
        getsAreaDTO.setIsDel(IS_NOT_DEL);
        List<Area> areaList = imgStoreAreaMapper.gets(getsAreaDTO);
        if (CollectionUtils.isEmpty(areaList)) {
            // 此区域id信息不存在
            return LansatecResult.fail("53015104", getMessage("53015104"));
        }
        // Holds every area of the business as tree nodes. It is loaded at most once and shared by
        // the parent check and the name check.
        List<TreeAreaResult> res = null;
        Area old = areaList.get(0);
        Area edit = BeanCopyUtils.copyProperties(editAreaParam, Area.class);
        // The id always comes from the stored row found above.
        edit.setId(old.getId());

        if (!StringUtils.isEmpty(editAreaParam.getParentId())) {
            // This is a primary-key fetch, so deleted status and business are checked by hand
            // here. If any of the three checks fails, the call reports a missing parent.
            Area parent = imgStoreAreaMapper.selectByPrimaryKey(editAreaParam.getParentId());
            if (parent == null || parent.getIsDel() == IS_DEL || !businessId.equals(parent.getBusinessId())) {
                // 此修改后的父id不存在
                return LansatecResult.fail("53015100", getMessage("53015100"));
            }

            //此修改父节点不能等于当前节点的任意子节点
            res = BeanCopyUtils.copy(imgStoreAreaMapper.getAllArea(businessId), TreeAreaResult.class);
            // Finds the node being edited. If it is not in the list, the cycle check below is
            // skipped.
            TreeAreaResult currentNode = null;
            for (TreeAreaResult org : res) {
                if (org.getId().equals(editAreaParam.getId())) {
                    currentNode = org;
                    break;
                }
            }
            // Attaches each node to the first node whose id equals its parentId, building children
            // lists in place. The nested scan costs n squared comparisons for n areas.
            for (TreeAreaResult o : res) {
                for (TreeAreaResult p : res) {
                    if (o.getParentId() != null && o.getParentId().equals(p.getId())) {
                        if (p.getChildren() == null) {
                            p.setChildren(new ArrayList<>());
                        }
                        p.getChildren().add(o);
                        break;
                    }
                }
            }
            // The forbidden targets are every descendant plus the node itself. Example: with A
            // over B over C, moving A under C gives values [B, C, A], which contains C, so the
            // move is refused with 53015105.
            if (currentNode != null) {
                List<String> values = new ArrayList<>();
                judgeTreeNode(currentNode.getChildren(), values);
                values.add(editAreaParam.getId());
                if (values.contains(editAreaParam.getParentId())) {
                    //父节点不能为当前节点的子节点id
                    return LansatecResult.fail("53015105", getMessage
                            ("53015105"));
                }
            }
            edit.setParentId(editAreaParam.getParentId());
        }

        // The new name is checked against every area of the business except the one being edited,
        // so keeping the current name passes.
        if (!StringUtils.isEmpty(editAreaParam.getName())) {
            // Reuses the list from the parent check when it was already loaded, which saves a
            // second full query.
            if (res == null) {
                res = BeanCopyUtils.copy(imgStoreAreaMapper.getAllArea(businessId), TreeAreaResult.class);
            }
            for (TreeAreaResult org : res) {
                if (org.getName().equals(editAreaParam.getName()) && !org.getId().equals(editAreaParam.getId())) {
                    // 区域名称重复，请填写其它区域名称
                    return LansatecResult.fail("53015103", getMessage("53015103"));
                }
            }
            edit.setName(editAreaParam.getName());
        }
        // Audit fields are refreshed on every successful edit, even when neither parent nor name
        // changed.
        edit.setLastUpdateUserId(context.getUser().getCaller());
        edit.setLastUpdateTime(System.currentTimeMillis());
        imgStoreAreaMapper.updateByPrimaryKeySelective(edit);
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> delete(DelAreaParam delAreaParam, LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(delAreaParam.getBusinessId())) {
            businessId = delAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }
        // An empty or missing id list counts as done, and nothing is written.
        if (CollectionUtils.isEmpty(delAreaParam.getIds())) {
            return LansatecResult.success(Boolean.TRUE);
        }
        // Every id must resolve to an area of this business; one unknown or foreign id fails the
        // whole request before any change. Example: ids [a, b, x] where x is not found return 2
        // rows against 3 ids, so the call returns 53060411.
        if (imgStoreAreaMapper.getAreaByIds(delAreaParam.getIds(),businessId).size() != delAreaParam.getIds().size()) {
            return LansatecResult.fail("53060411", getMessage("53060411"));
        }

        // Fails with 53015106 whenever getParentIdIsNull returns any row for the listed ids, again
        // before anything is written.
        if (!CollectionUtils.isEmpty(imgStoreAreaMapper.getParentIdIsNull(delAreaParam.getIds()))) {
            // 请检查父节点是否为空
            return LansatecResult.fail("53015106", getMessage("53015106"));
        }

        // The listed areas are passed to batchDel with the current time and the caller. Their
        // area-unit links are then removed by area id.
        imgStoreAreaMapper.batchDel(delAreaParam.getIds(), System.currentTimeMillis(), context.getUser().getCaller(),businessId);
        imgStoreUnitAreaMapper.deleteByAreaIds(delAreaParam.getIds());
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    public LansatecResult<List<TreeAreaResult>> tree(NextTreeAreaParam treeAreaParam, LansatecCallContext context) {
        // The business here always comes from the caller's company; the parameter's businessId is
        // not read.
        String businessId = context.getCompany().getCompanyId();

        List<String> orgIds = new ArrayList<>();

        List<TreeAreaResult> tree = new ArrayList<>();
        List<TreeAreaResult> res;

        // Without a parentId, the whole tree of the business is built; with one, only that
        // parent's descendants are built.
        if (StringUtils.isBlank(treeAreaParam.getParentId())) {
            if (CollectionUtils.isEmpty(orgIds)) {
                List<Area> allOrg = imgStoreAreaMapper.getAllArea(businessId);
                res = BeanCopyUtils.copy(allOrg, TreeAreaResult.class);
            } else {
                List<Area> areaByIds = imgStoreAreaMapper.getAreaByIds(orgIds,businessId);
                res = BeanCopyUtils.copy(areaByIds, TreeAreaResult.class);
            }
            // A business with no areas gets a root created on first read. The root is typed with
            // the first default area type found (status 0, hasDefault 1); with no such type the
            // call fails with 53015107.
            if (CollectionUtils.isEmpty(res)) {
                Area area = new Area();
                AreaTypeQueryDTO areaTypeQueryDto = new AreaTypeQueryDTO();
                areaTypeQueryDto.setBusinessId(businessId);
                areaTypeQueryDto.setStatus(0);
                areaTypeQueryDto.setHasDefault(1);
                List<AreaType> areaTypes = imgStoreAreaTypeMapper.select(areaTypeQueryDto);
                if (CollectionUtils.isEmpty(areaTypes)) {
                    // 没有系统默认类型，不能自动创建根节点
                    return LansatecResult.fail("53015107", getMessage("53015107"));
                }
                // 根节点不存在时，初始化根节点直接返回
                AreaType areaType = areaTypes.get(0);
                // The check and the insert run under a lock on this service instance, and the list
                // is re-read inside the lock. Two calls on the same instance therefore cannot both
                // see an empty table and each insert a root; the later call takes the first row it
                // finds.
                synchronized (this) {
                    List<Area> resList = imgStoreAreaMapper.getAllArea(businessId);
                    if (CollectionUtils.isEmpty(resList)) {
                        area.setBusinessId(businessId);
                        area.setTypeId(areaType.getId());
                        area.setIsDel(IS_NOT_DEL);
                        area.setName("默认根节点");
                        area.setId(LansatecDateUtils.getUUID());
                        area.setCreateTime(System.currentTimeMillis());
                        area.setLastUpdateTime(System.currentTimeMillis());
                        imgStoreAreaMapper.insertSelective(area);
                    }else {
                        // 根节点已被其它请求创建
                        area = resList.get(0);
                    }
                }
                // Returned at once, with no unit or type lookups, as a single node at level 1 with
                // zero units.
                TreeAreaResult result = BeanCopyUtils.copyProperties(area,TreeAreaResult.class);
                result.setChildren(null);
                result.setLevel(1);
                result.setUnitCount(0);
                result.setType(areaType.getName());
                result.setHasLowerLevel(areaType.getHasLowerLevel());
                tree.add(result);
                return LansatecResult.success(tree);
            }

            // Filters the flat list through ToolUtil.distinctByKey on the id before the nodes are
            // linked.
            res = res.stream().filter(ToolUtil.distinctByKey(TreeAreaResult::getId)).collect(Collectors.toList());
        } else {
            // In subtree mode the parent itself is not in the list. Its direct children therefore
            // become the top entries of the result and get level 1.
            res = getTreeByParentId(treeAreaParam.getParentId(), businessId);
        }
        // Counts and type data are written on the flat list. The same objects are nested
        // afterwards, so the tree carries these values.
        addPersonCount(res);
        addTypeName(res);

        // Each node is attached to the first node whose id matches its parentId. A node whose
        // parent is not in the list, such as a root or a child of the requested parent, becomes a
        // top entry.
        for (TreeAreaResult o : res) {
            boolean mark = false;
            for (TreeAreaResult p : res) {
                if (o.getParentId() != null && o.getParentId().equals(p.getId())) {
                    mark = true;
                    if (p.getChildren() == null) {
                        p.setChildren(new ArrayList<>());
                    }
                    p.getChildren().add(o);
                    break;
                }
            }
            if (!mark) {
                tree.add(o);
            }
        }

        // Levels are assigned from the top entries down, one more at each nesting step.
        addLevel(tree, 1);

        return LansatecResult.success(tree);
    }

    /**
     * Walks the tree breadth first with one query per level, and each level's ids become the next
     * parent list, until a level comes back empty. Example: P has children A and B, and C sits
     * under A; this takes three queries and returns A, B, C, without P itself.
     */
    private List<TreeAreaResult> getTreeByParentId(String parentId,String businessId) {
        List<String> parentIdList = new ArrayList<>();
        parentIdList.add(parentId);
        List<Area> resultAll = new ArrayList<>();
        while (!CollectionUtils.isEmpty(parentIdList)) {
            List<Area> resultOnce = imgStoreAreaMapper.getAreaByParentIds(parentIdList,businessId);
            if (CollectionUtils.isEmpty(resultOnce)) {
                break;
            }
            resultAll.addAll(resultOnce);
            parentIdList.clear();
            for (Area area : resultOnce) {
                parentIdList.add(area.getId());
            }
        }
        return BeanCopyUtils.copy(resultAll, TreeAreaResult.class);
    }

    /**
     * Uses the same level-by-level walk as getTreeByParentId, but through gets with the caller's
     * DTO. The DTO's other filters therefore apply at every level, and a row they leave out also
     * cuts off its subtree. The DTO is changed in place: its single parentId is cleared so it does
     * not narrow later levels, and parentIds is replaced each round.
     */
    private List<Area> getListByParentId(GetsAreaDTO dto, Integer retainParent) {
        List<String> parentIdList = new ArrayList<>();
        String parentId = dto.getParentId();
        parentIdList.add(parentId);
        dto.setParentId(null);
        List<Area> resultAll = new ArrayList<>();
        while (!CollectionUtils.isEmpty(parentIdList)) {
            dto.setParentIds(parentIdList);
            List<Area> resultOnce = imgStoreAreaMapper.gets(dto);
            if (CollectionUtils.isEmpty(resultOnce)) {
                break;
            }
            resultAll.addAll(resultOnce);
            parentIdList.clear();
            for (Area area : resultOnce) {
                parentIdList.add(area.getId());
            }
        }
        // retainParent 1 appends the starting node itself, last, fetched by primary key without
        // the DTO's filters. The null check avoids unboxing a missing value.
        if (retainParent != null && retainParent == 1) {
            Area area = imgStoreAreaMapper.selectByPrimaryKey(parentId);
            if (area != null) {
                resultAll.add(area);
            }
        }
        return resultAll;
    }

    @Override
    public LansatecResult<List<NextTreeAreaResult>> getNextTree(NextTreeAreaParam nextTreeAreaParam,LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(nextTreeAreaParam.getBusinessId())) {
            businessId = nextTreeAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }

        // Fetches the rows getNextArea returns for this parent and business, then adds counts and
        // types through two batched lookups rather than one lookup per row.
        List<NextTreeAreaResult> res = BeanCopyUtils.copy(imgStoreAreaMapper.getNextArea(nextTreeAreaParam.getParentId(),businessId), NextTreeAreaResult.class);
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        for (NextTreeAreaResult nextTreeAreaResult : res) {
            ids.add(nextTreeAreaResult.getId());
            typeIds.add(nextTreeAreaResult.getTypeId());
        }
        // With no rows, the lookups are skipped and an empty list is returned.
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, AreaType> typeMap = new HashMap<>();
            List<UnitCountDTO> unitCountDTOS = imgStoreAreaMapper.getUnitCount(ids);
            for (UnitCountDTO dto : unitCountDTOS) {
                map.put(dto.getId(), dto.getCount());
            }
            AreaTypeQueryDTO typeQueryDto = new AreaTypeQueryDTO();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<AreaType> areaTypeList = imgStoreAreaTypeMapper.select(typeQueryDto);
            if (!CollectionUtils.isEmpty(areaTypeList)) {
                for (AreaType areaType : areaTypeList) {
                    typeMap.put(areaType.getId(), areaType);
                }
            }
            // A missing count means no linked units, so 0 is set. A missing type leaves an empty
            // type name and a null hasLowerLevel.
            for (NextTreeAreaResult nextTreeAreaResult : res) {
                Integer count = map.get(nextTreeAreaResult.getId());
                if (count != null) {
                    nextTreeAreaResult.setUnitCount(count);
                } else {
                    nextTreeAreaResult.setUnitCount(0);
                }
                AreaType areaType = typeMap.get(nextTreeAreaResult.getTypeId());
                if (areaType != null) {
                    String typeName = areaType.getName();
                    nextTreeAreaResult.setType(typeName == null ? "" : typeName);
                    nextTreeAreaResult.setHasLowerLevel(areaType.getHasLowerLevel());
                } else {
                    nextTreeAreaResult.setType("");
                    nextTreeAreaResult.setHasLowerLevel(null);
                }
            }
        }
        return LansatecResult.success(res);
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> addUnit(AddUnitAreaParam unitAreaParam, LansatecCallContext context) {
        // Unlike delete, an empty unit list here is an error.
        if (CollectionUtils.isEmpty(unitAreaParam.getUnitIds())) {
            return LansatecResult.fail("53060411"
                    , getMessage("53060411"));
        }
        Area unitArea = imgStoreAreaMapper.selectByPrimaryKey(unitAreaParam.getAreaId());
        // The area must exist, be live and belong to the parameter's business, or to the caller's
        // company when that is empty.
        if (unitArea == null || unitArea.getIsDel() == IS_DEL || !(StringUtils.isEmpty(unitAreaParam.getBusinessId()) ? context.getCompany().getCompanyId() : unitAreaParam.getBusinessId()).equals(unitArea.getBusinessId())) {
            // 此区域id信息不存在
            return LansatecResult.fail("53015104", getMessage("53015104"));
        }
        // 此部分单位已存在
        List<String> unitIds = imgStoreAreaMapper.getUnitIdInRef(BeanCopyUtils.copyProperties(unitAreaParam, AddUnitAreaDTO.class));
        // Units already linked to this area are removed from the request's own list, so the
        // caller's parameter object changes. If none remain, the call succeeds without writing, so
        // repeating the same request adds nothing.
        if (!CollectionUtils.isEmpty(unitIds)) {
            unitAreaParam.getUnitIds().removeAll(unitIds);
        }
        if (CollectionUtils.isEmpty(unitAreaParam.getUnitIds())) {
            return LansatecResult.success(Boolean.TRUE);
        }

        GetsOrganizationDTO dto = new GetsOrganizationDTO();
        dto.setIds(unitAreaParam.getUnitIds());
        dto.setBusinessId(StringUtils.isEmpty(unitAreaParam.getBusinessId()) ? context.getCompany().getCompanyId() : unitAreaParam.getBusinessId());
        dto.setIsDel(DelStatusEnum.NORAML.getCode());
        // Every remaining unit must be a live organization of the business. The size comparison
        // fails the whole request if any unit is missing.
        if (organizationMapper.gets(dto).size() != unitAreaParam.getUnitIds().size()) {
            //所配置的部分单位不存在
            return LansatecResult.fail("53015108", getMessage
                    ("53015108"));
        }

        List<ImgStoreUnitArea> list = new ArrayList<>();

        // All links in the batch share one timestamp and caller, and each link gets its own
        // primary id.
        long time = System.currentTimeMillis();

        for (String id : unitAreaParam.getUnitIds()) {
            ImgStoreUnitArea storeUnitArea = new ImgStoreUnitArea();
            storeUnitArea.setCreateTime(time);
            storeUnitArea.setCreateUserId(context.getUser().getCaller());
            storeUnitArea.setId(getPrimaryId());
            storeUnitArea.setLastUpdateTime(time);
            storeUnitArea.setLastUpdateUserId(context.getUser().getCaller());
            storeUnitArea.setAreaId(unitAreaParam.getAreaId());
            storeUnitArea.setUnitId(id);
            list.add(storeUnitArea);
        }
        // The links are inserted in one batch through the area mapper, and the linked units then
        // get a new last update time.
        imgStoreAreaMapper.batchInsert(list);
        ImgStoreOrgBatchUpdateDTO batchUpdateDTO = new ImgStoreOrgBatchUpdateDTO();
        batchUpdateDTO.setIds(unitAreaParam.getUnitIds());
        batchUpdateDTO.setLastUpdateTime(System.currentTimeMillis());
        organizationMapper.updateBatchByIds(batchUpdateDTO);  // 批量修改更新时间
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    @LansatecParamsValidate
    public LansatecResult<Boolean> delUnit(DelUnitAreaParam delUnitAreaParam, LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(delUnitAreaParam.getBusinessId())) {
            businessId = delUnitAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }

        // The lookup sets only id and business, and 53015104 is returned when it finds nothing.
        GetsAreaDTO getsAreaDTO = new GetsAreaDTO();
        getsAreaDTO.setId(delUnitAreaParam.getAreaId());
        getsAreaDTO.setBusinessId(businessId);
        List<Area> areaList = imgStoreAreaMapper.gets(getsAreaDTO);
        if (CollectionUtils.isEmpty(areaList)) {
            // 此区域id信息不存在
            return LansatecResult.fail("53015104", getMessage("53015104"));
        }
        // With no unit ids, nothing is removed and the call still succeeds. Otherwise only the
        // links between this area and the listed units are removed, and those units get a new last
        // update time.
        if (!CollectionUtils.isEmpty(delUnitAreaParam.getUnitIds())) {
            imgStoreUnitAreaMapper.deleteByAreaIdAndUnitIds(delUnitAreaParam.getAreaId(), delUnitAreaParam.getUnitIds());
            ImgStoreOrgBatchUpdateDTO batchUpdateDTO = new ImgStoreOrgBatchUpdateDTO();
            batchUpdateDTO.setIds(delUnitAreaParam.getUnitIds());
            batchUpdateDTO.setLastUpdateTime(System.currentTimeMillis());
            organizationMapper.updateBatchByIds(batchUpdateDTO);  // 批量修改更新时间
        }
        return LansatecResult.success(Boolean.TRUE);
    }

    @Override
    public LansatecResult<List<AreaResult>> getList(QueryAreaParam queryAreaParam, LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(queryAreaParam.getBusinessId())) {
            businessId = queryAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }
        List<Area> resultData;
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        // Query filters are copied from the parameter; the business and live status are then set
        // here.
        GetsAreaDTO getsAreaDTO = BeanCopyUtils.copyProperties(queryAreaParam, GetsAreaDTO.class);
        getsAreaDTO.setBusinessId(businessId);
        getsAreaDTO.setIsDel(IS_NOT_DEL);
        if (StringUtils.isNotBlank(queryAreaParam.getParentId())) {
            // hasCascade 1 returns every descendant of parentId, plus the parent itself when
            // retainParent is 1. Otherwise the copied filters, including parentId when it is set,
            // go to a single query.
            if (queryAreaParam.getHasCascade() != null && queryAreaParam.getHasCascade() == 1) {  //  查询当前节点的所有子孙节点
                resultData = getListByParentId(getsAreaDTO, queryAreaParam.getRetainParent());
            } else {
                resultData = imgStoreAreaMapper.gets(getsAreaDTO);
            }
        } else {
            resultData = imgStoreAreaMapper.gets(getsAreaDTO);
        }

        for (Area area : resultData) {
            ids.add(area.getId());
            typeIds.add(area.getTypeId());
        }
        List<AreaResult> resultList = BeanCopyUtils.copy(resultData, AreaResult.class);
        // Unit counts and types are fetched once for all rows, then joined through maps keyed by
        // area id and by type id.
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, AreaType> typeMap = new HashMap<>();            List<UnitCountDTO> unitCount = imgStoreAreaMapper.getUnitCount(ids);
            AreaTypeQueryDTO typeQueryDto = new AreaTypeQueryDTO();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<AreaType> areaTypeList = imgStoreAreaTypeMapper.select(typeQueryDto);
            if (!CollectionUtils.isEmpty(unitCount)) {
                for (UnitCountDTO dto : unitCount) {
                    map.put(dto.getId(), dto.getCount());
                }
            }
            if (!CollectionUtils.isEmpty(areaTypeList)) {
                for (AreaType areaType : areaTypeList) {
                    typeMap.put(areaType.getId(), areaType);
                }
            }
            // Uses the same defaults as getNextTree: 0 units when there is no count row, and an
            // empty type and null hasLowerLevel when the type is missing.
            for (AreaResult result : resultList) {
                Integer count = map.get(result.getId());
                if (count != null) {
                    result.setUnitCount(count);
                } else {
                    result.setUnitCount(0);
                }
                AreaType areaType = typeMap.get(result.getTypeId());
                if (areaType != null) {
                    String typeName = areaType.getName();
                    result.setType(typeName == null ? "" : typeName);
                    result.setHasLowerLevel(areaType.getHasLowerLevel());
                } else {
                    result.setType("");
                    result.setHasLowerLevel(null);
                }
            }
        }
        return LansatecResult.success(resultList);
    }

    @Override
    public LansatecResult<LansatecPageAble<AreaResult>> getPage(QueryAreaParam queryAreaParam, LansatecPageInfo lansatecPageInfo, LansatecCallContext context) {
        String businessId;
        if(StringUtils.isNotBlank(queryAreaParam.getBusinessId())) {
            businessId = queryAreaParam.getBusinessId();
        }else {
            businessId = context.getCompany().getCompanyId();
        }
        Page<Area> pageData;
        List<Area> resultData;
        List<String> ids = new ArrayList<>();
        Set<String> typeIds = new HashSet<>();
        // PageHelper pages the next query run on this thread, so no query may run between this
        // call and gets. The later count and type lookups run unpaged because that first query
        // used up the paging.
        PageHelper.startPage(lansatecPageInfo.getCurrentPage(), lansatecPageInfo.getPageSize());
        GetsAreaDTO getsAreaDTO = BeanCopyUtils.copyProperties(queryAreaParam, GetsAreaDTO.class);
        getsAreaDTO.setBusinessId(businessId);
        getsAreaDTO.setIsDel(IS_NOT_DEL);
        // The paged query returns a Page. Its getResult holds this page's rows, and its getTotal
        // gives the count over all matches, which feeds the pageable.
        pageData = (Page<Area>) imgStoreAreaMapper.gets(getsAreaDTO);
        resultData = pageData.getResult();
        for (Area area : resultData) {
            ids.add(area.getId());
            typeIds.add(area.getTypeId());
        }
        List<AreaResult> resultList = BeanCopyUtils.copy(resultData, AreaResult.class);
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            Map<String, AreaType> typeMap = new HashMap<>();
            List<UnitCountDTO> unitCount = imgStoreAreaMapper.getUnitCount(ids);
            AreaTypeQueryDTO typeQueryDto = new AreaTypeQueryDTO();
            typeQueryDto.setIds(new ArrayList<>(typeIds));
            List<AreaType> areaTypeList = imgStoreAreaTypeMapper.select(typeQueryDto);
            if (!CollectionUtils.isEmpty(unitCount)) {
                for (UnitCountDTO dto : unitCount) {
                    map.put(dto.getId(), dto.getCount());
                }
            }
            if (!CollectionUtils.isEmpty(areaTypeList)) {
                // Type rows sharing an id replace earlier ones in the map.
                areaTypeList.forEach(o -> {
                    AreaType type = typeMap.put(o.getId(), o);
                });
            }
            for (AreaResult result : resultList) {
                Integer count = map.get(result.getId());
                if (count != null) {
                    result.setUnitCount(count);
                } else {
                    result.setUnitCount(0);
                }
                AreaType areaType = typeMap.get(result.getTypeId());
                if (areaType != null) {
                    String typeName = areaType.getName();
                    result.setType(typeName == null ? "" : typeName);
                    result.setHasLowerLevel(areaType.getHasLowerLevel());
                } else {
                    result.setType("");
                    result.setHasLowerLevel(null);
                }
            }
        }
        LansatecPageAble<AreaResult> pageAble = new LansatecPageAble<>(resultList, lansatecPageInfo, pageData.getTotal());
        return LansatecResult.success(pageAble);
    }

    @Override
    public LansatecResult<AreaResult> detail(QueryAreaParam queryAreaParam, LansatecCallContext context) {
        List<Area> resultData;
        // No business id is set here; the scope comes only from fields copied from the parameter,
        // and only live areas match.
        GetsAreaDTO getsAreaDTO = BeanCopyUtils.copyProperties(queryAreaParam, GetsAreaDTO.class);
        getsAreaDTO.setIsDel(IS_NOT_DEL);
        resultData = imgStoreAreaMapper.gets(getsAreaDTO);
        // Not finding the area is a success with null data, not an error.
        if (CollectionUtils.isEmpty(resultData)) {
            return LansatecResult.success(null);
        }

        // If the filters match more than one area, the first one is used.
        Area area = resultData.get(0);
        AreaResult result;
        String areaId = area.getId();
        String typeId = area.getTypeId();

        List<UnitCountDTO> unitCountDTOList = imgStoreAreaMapper.getUnitCount(Collections.singletonList(areaId));

        AreaType areaType = imgStoreAreaTypeMapper.selectByPrimaryKey(typeId);

        result = BeanCopyUtils.copyProperties(area, AreaResult.class);

        if (!CollectionUtils.isEmpty(unitCountDTOList)) {
            result.setUnitCount(unitCountDTOList.get(0).getCount());
        } else {
            result.setUnitCount(0);
        }
        if (areaType != null) {
            result.setType(areaType.getName());
            result.setHasLowerLevel(areaType.getHasLowerLevel());
        } else {
            result.setType("");
            result.setHasLowerLevel(null);
        }

        // Level is set to 1 only for a root; other areas keep whatever level the copy produced.
        if (result.getParentId() == null) {
            result.setLevel(1);
        }

        return LansatecResult.success(result);
    }


    /**
     * Works depth first: each node gets the given level and its children get the next one.
     * Example: root 1, its children 2, grandchildren 3. A null or empty list ends the recursion.
     */
    private void addLevel(List<TreeAreaResult> tree, int level) {
        if (!CollectionUtils.isEmpty(tree)) {
            for (TreeAreaResult result : tree) {
                result.setLevel(level);
                addLevel(result.getChildren(), level + 1);
            }
        }
    }

    /**
     * Sets unitCount from one getUnitCount query over all ids, with 0 when an area has no count
     * row. Empty input does nothing.
     */
    private void addPersonCount(List<TreeAreaResult> res) {
        List<String> ids = new ArrayList<>();
        for (TreeAreaResult areaResult : res) {
            ids.add(areaResult.getId());
        }
        if (!CollectionUtils.isEmpty(ids)) {
            Map<String, Integer> map = new HashMap<>();
            List<UnitCountDTO> unitCountDTOList = imgStoreAreaMapper.getUnitCount(ids);
            for (UnitCountDTO dto : unitCountDTOList) {
                map.put(dto.getId(), dto.getCount());
            }
            for (TreeAreaResult organizationResult : res) {
                Integer count = map.get(organizationResult.getId());
                if (count != null) {
                    organizationResult.setUnitCount(count);
                } else {
                    organizationResult.setUnitCount(0);
                }
            }
        }
    }

    /**
     * Looks up all distinct type ids in one query. An area with no matching type gets an empty
     * name and hasLowerLevel 0, unlike the null that getList and getNextTree use.
     */
    private void addTypeName(List<TreeAreaResult> res) {
        Set<String> typeIds = new HashSet<>();
        Map<String, AreaType> typeMap = new HashMap<>();
        for (TreeAreaResult result : res) {
            typeIds.add(result.getTypeId());
        }
        AreaTypeQueryDTO typeQueryDto = new AreaTypeQueryDTO();
        typeQueryDto.setIds(new ArrayList<>(typeIds));
        List<AreaType> areaTypeList = imgStoreAreaTypeMapper.select(typeQueryDto);
        if (!CollectionUtils.isEmpty(areaTypeList)) {
            for (AreaType areaType : areaTypeList) {
                typeMap.put(areaType.getId(), areaType);
            }
        }
        for (TreeAreaResult result : res) {
            AreaType areaType = typeMap.get(result.getTypeId());
            if (areaType == null) {
                result.setType("");
                result.setHasLowerLevel(0);
            } else {
                String typeName = areaType.getName();
                result.setType(typeName == null ? "" : typeName);
                result.setHasLowerLevel(areaType.getHasLowerLevel());
            }
        }
    }

    /**
     * Collects the ids of all descendants into values in pre-order, and a null children list ends
     * a branch. It relies on the children lists built by the linking loop in edit.
     */
    private void judgeTreeNode(List<TreeAreaResult> children, List<String> values) {
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeAreaResult result : children) {
                values.add(result.getId());
                judgeTreeNode(result.getChildren(), values);
            }
        }
    }
}
