/*
 * Manages labels scoped to a business id and the links between labels and image-store persons.
 * Each public entry takes the business id from the parameter and falls back to the caller's
 * company, then reads or writes through the label, person and person-label mappers. Write
 * operations record an operation log through saveSysLog, which reads the client IP from the
 * servlet request bound to the current thread. Adding or removing persons also refreshes those
 * persons' update time and creates sync tasks that are then handled in parallel. The export
 * listing adds person counts, device names and zone names fetched from two remote clients to each
 * label.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.organization.common.enums.OperationLogEnum;
import cn.lansatec.client.organization.param.AcsDeviceRestructureConditionForm;
import cn.lansatec.client.organization.param.AcsRestructureQueryForm;
import cn.lansatec.client.organization.param.AddLabelParam;
import cn.lansatec.client.organization.param.DelLabelParam;
import cn.lansatec.client.organization.param.DelPersonLabelParam;
import cn.lansatec.client.organization.param.EditLabelParam;
import cn.lansatec.client.organization.param.LabelAddPersonParam;
import cn.lansatec.client.organization.param.LabelResult;
import cn.lansatec.client.organization.param.PageLabelParam;
import cn.lansatec.client.organization.result.AcsDeviceNewResult;
import cn.lansatec.client.organization.result.AcsDeviceRestructureResult;
import cn.lansatec.client.organization.result.PageLabelResult;
import cn.lansatec.client.organization.service.LabelService;
import cn.lansatec.client.resource.user.result.UserQueryResult;
import cn.lansatec.cloud.annotation.LansatecParamsValidate;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.page.LansatecPageAble;
import cn.lansatec.cloud.page.LansatecPageInfo;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.AddPersonLabelDTO;
import cn.lansatec.data.organization.dto.DelPersonLabelDTO;
import cn.lansatec.data.organization.dto.GetsLabelDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonBatchUpdateDto;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.LabelCountDTO;
import cn.lansatec.data.organization.dto.PageLabelDTO;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.SysLog;
import cn.lansatec.data.organization.mapper.ImgStoreLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.SysLogMapper;
import cn.lansatec.data.organization.vo.PageLabelVO;
import cn.lansatec.service.organization.common.AbstractImagStoreService;
import cn.lansatec.service.organization.common.ToolUtil;
import cn.lansatec.service.organization.service.feign.CrkAccessFeignClient;
import cn.lansatec.service.organization.service.feign.ElevatorFeignClient;

import com.alibaba.fastjson.JSON;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springside.modules.utils.Collections3;

@Service
public class LabelServiceImpl extends AbstractImagStoreService implements LabelService {

    /**
     * Remote client whose listCondition returns zones for a label; listByPage uses it to fill each
     * label's floor names.
     */
    @Resource
    private ElevatorFeignClient elevatorFeignClient;

    /**
     * Remote client queried once per label in listByPage for the devices bound to that label.
     */
    @Resource
    private CrkAccessFeignClient crkAccessFeignClient;
    @Autowired
    private ImgStoreLabelMapper imgStoreLabelMapper;

    @Autowired
    private ImgStorePersonMapper personMapper;

    @Autowired
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;

    /**
     * Creates group-person sync tasks after persons are added to or removed from a label, and
     * handles each task by image id.
     */
    @Autowired
    private CpImageStorePersonSynManager cpImageStorePersonSynManager;

    @Resource
    private CpImageStorePersonManager cpImageStorePersonManager;

    @Autowired
    private SysLogMapper sysLogMapper;

    /**
     * Resolves user ids to display names for the creator and updater columns in page.
     */
    @Resource
    private PortalUserServiceImpl portalUserService;

    /**
     * Value written to a label's isDel on soft delete; IS_NOT_DEL (0) marks live rows in the label
     * queries below.
     */
    private final static short IS_DEL = 1;

    private final static short IS_NOT_DEL = 0;

    /**
     * Page size for the export loop in listByPage; 5000 when the property is not set.
     */
    @Value("${download.rows.of.page:5000}")
    private int rowsOfPage;

    /**
     * Creates a label after checking that its name, and its code when one is given, are unused in
     * the business. A missing addType is stored as 0 and a blank code is replaced by
     * createGeneralCode. On success it returns the new label id from getPrimaryId.
     */
    @LansatecParamsValidate
    public LansatecResult<String> add(AddLabelParam addLabelParam, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(addLabelParam.getBusinessId()) ? context.getCompany().getCompanyId() : addLabelParam.getBusinessId();
        //设置标签来源信息 如果未传递 则置为0系统创建
        Short addType = ObjectUtils.isEmpty(addLabelParam.getAddType()) ? 0 : addLabelParam.getAddType().shortValue();

        // 校验标签名是否存在，防止标签名重复
        Integer count = imgStoreLabelMapper.countByName(addLabelParam.getName(), businessId);
        // A null or zero count means no label in this business has the name yet.
        if (count != null && count != 0) {
            return LansatecResult.fail("53003700", getMessage("53003700"));
        }

        // 校验标签编码是否存在(若有值)
        String code = addLabelParam.getCode();
        // Only a supplied code is checked; a blank code is generated below and is not checked
        // against existing codes here.
        if (StringUtils.isNotBlank(code)) {
            count = imgStoreLabelMapper.countByCode(code, businessId);
            if (count != null && count != 0) {
                return LansatecResult.fail("53003705", getMessage("53003705"));
            }
        }

        Label label = new Label();
        // One timestamp feeds both create and last-update time, so a new label starts with equal
        // values.
        long time = System.currentTimeMillis();

        label.setName(addLabelParam.getName());
        if (StringUtils.isBlank(code)) {
            code = createGeneralCode();
        }
        label.setCode(code);
        label.setId(getPrimaryId());
        label.setCreateTime(time);
        label.setCreateUserId(context.getUser().getCaller());
        label.setBusinessId(businessId);
        label.setIsDel(IS_NOT_DEL);
        label.setAddType(addType);
        label.setLastUpdateTime(time);
        label.setLastUpdateUserId(context.getUser().getCaller());

        SysLog logParam = new SysLog();
        logParam.setLogType(5);
        logParam.setRemark(OperationLogEnum.LABEL_ADD.getName() +"-"+ label.getName());
        // The log is saved before the insert; saveSysLog swallows failures of its own insert, so a
        // failed log does not stop the label insert.
        saveSysLog(logParam, context);
        imgStoreLabelMapper.insertSelective(label);
        return LansatecResult.success(label.getId());
    }


    /**
     * Renames a live label of the business. The update record carries only the id, the new name,
     * the old addType and the update audit fields, so the selective update leaves other columns as
     * stored.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> edit(EditLabelParam param, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        GetsLabelDTO getsLabelDTO = new GetsLabelDTO();
        getsLabelDTO.setId(param.getId());
        getsLabelDTO.setIsDel(IS_NOT_DEL);
        getsLabelDTO.setBusinessId(businessId);
        List<Label> labelList = imgStoreLabelMapper.gets(getsLabelDTO);

        // No live label with this id exists in this business.
        if (labelList.size() == 0) {
            return LansatecResult.fail("53003701", getMessage("53003701"));
        }

        Label old = labelList.get(0);
        Label newLabel = new Label();

        // An empty name returns success without writing anything or saving a log.
        if (StringUtils.isEmpty(param.getName())) {
            return LansatecResult.success(Boolean.TRUE);
        }

        // Rejects the name if any other label in the business already uses it. Keeping the label's
        // own current name passes: label A renamed to its own name finds only A, whose id matches.
        List<Label> labels = imgStoreLabelMapper.getLabelByName(param.getName(), businessId);
        for (Label label : labels) {
            if (!label.getId().equals(param.getId())) {
                return LansatecResult.fail("53003700", getMessage("53003700"));
            }
        }

        newLabel.setLastUpdateTime(System.currentTimeMillis());
        newLabel.setLastUpdateUserId(context.getUser().getCaller());
        newLabel.setId(old.getId());
        newLabel.setName(param.getName());
        newLabel.setAddType(old.getAddType());

        SysLog logParam = new SysLog();
        logParam.setLogType(3);
        logParam.setRemark(OperationLogEnum.LABEL_EDIT.getName() + "-" + param.getName());
        saveSysLog(logParam, context);
        imgStoreLabelMapper.updateByPrimaryKeySelective(newLabel);
        return LansatecResult.success(Boolean.TRUE);

    }

    /**
     * Soft-deletes a label of the business and clears its person links. It is refused while any
     * person is still linked to the label.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> delete(DelLabelParam delLabelParam, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(delLabelParam.getBusinessId()) ? context.getCompany().getCompanyId() : delLabelParam.getBusinessId();
        // The link lookup uses only this one label id and does not filter by business.
        Set<String> personIdsByLabelIds = imgStorePersonLabelMapper.getPersonIdsByLabelIds(Collections.singletonList(delLabelParam.getId()));
        if (!CollectionUtils.isEmpty(personIdsByLabelIds)) {
            return LansatecResult.fail("53003707", getMessage("53003707"));
        }
        GetsLabelDTO getsLabelDTO = new GetsLabelDTO();
        getsLabelDTO.setId(delLabelParam.getId());
        getsLabelDTO.setIsDel(IS_NOT_DEL);
        getsLabelDTO.setBusinessId(businessId);
        List<Label> labelList = imgStoreLabelMapper.gets(getsLabelDTO);

        if (labelList.size() == 0) {
            return LansatecResult.fail("53003701", getMessage("53003701"));
        }
        Label label = labelList.get(0);
        // Marks the row deleted and stamps the update fields; the row stays in the table.
        label.setIsDel(IS_DEL);
        label.setLastUpdateUserId(context.getUser().getCaller());
        label.setLastUpdateTime(System.currentTimeMillis());

        imgStoreLabelMapper.updateByPrimaryKeySelective(label);
        // Template with only labelId set; passing it to delete targets link rows for this label.
        ImgStorePersonLabel del = new ImgStorePersonLabel();
        del.setLabelId(label.getId());

        SysLog logParam = new SysLog();
        logParam.setLogType(6);
        logParam.setRemark(OperationLogEnum.LABEL_DELETE.getName() + "-" + labelList.get(0).getName());
        saveSysLog(logParam, context);
        imgStorePersonLabelMapper.delete(del);

        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Returns one page of the business's labels, newest first, with creator and updater names and
     * the number of linked persons for each label.
     */
    public LansatecResult<LansatecPageAble<PageLabelResult>> page(PageLabelParam pageLabelParam, LansatecCallContext context) {
        String businessId = StringUtils.isEmpty(pageLabelParam.getBusinessId()) ? context.getCompany().getCompanyId() : pageLabelParam.getBusinessId();
        LansatecPageAble<PageLabelResult> pageAble = null;
        LansatecPageInfo page = new LansatecPageInfo(pageLabelParam.getCurrentPage(), pageLabelParam.getRowsOfPage());
        Page<PageLabelVO> ret = null;
        try {
            // PageHelper applies paging and order to the next query run on this thread, so
            // imgStoreLabelMapper.page must be the first query after these two calls.
            PageHelper.startPage(pageLabelParam.getCurrentPage(), pageLabelParam.getRowsOfPage());
            PageHelper.orderBy("CREATE_TIME DESC");

            PageLabelDTO pageLabelDTO = BeanCopyUtils.copyProperties(pageLabelParam, PageLabelDTO.class);
            pageLabelDTO.setBusinessId(businessId);

            // The cast holds because PageHelper returns its Page list, which also carries the
            // total row count used below.
            ret = (Page<PageLabelVO>) imgStoreLabelMapper.page(pageLabelDTO);

        } catch (Exception e) {
            // Any failure while copying or querying returns a fail result instead of throwing.
            logger.error("分页查询异常，e：{}", e.getMessage());
            return LansatecResult.fail("53003702", getMessage("53003702"));
        }
        List<PageLabelResult> res = BeanCopyUtils.copy(ret.getResult(), PageLabelResult.class);
        List<String> labelIds = new ArrayList<>();

        // Gathers creator and updater ids from all rows, dropping nulls and repeats, so a single
        // query resolves every name on the page.
        List<String> userIdList = res.stream()
                .flatMap((item) -> Stream.of(item.getCreateUserId(), item.getLastUpdateUserId()))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // Maps user id to name; ids with no matching user leave the name fields null in the loop
        // below.
        Map<String, String> userNameMap = portalUserService.query(userIdList)
                .stream()
                .collect(Collectors.toMap(UserQueryResult::getId, UserQueryResult::getName));
        for (PageLabelResult result : res) {
            labelIds.add(result.getId());
            result.setCreateUserName(userNameMap.get(result.getCreateUserId()));
            result.setLastUpdateUserName(userNameMap.get(result.getLastUpdateUserId()));
        }
        // Counts are fetched only when the page has rows; labels missing from the count result get
        // 0.
        if (labelIds.size() > 0) {
            List<LabelCountDTO> counts = imgStoreLabelMapper.getCountByLabels(labelIds);
            Map<String, Integer> map = new HashMap<>();
            for (LabelCountDTO labelCountDTO : counts) {
                map.put(labelCountDTO.getId(), labelCountDTO.getCount());
            }

            for (PageLabelResult pageLabelResult : res) {
                Integer count = map.get(pageLabelResult.getId());
                if (count != null) {
                    pageLabelResult.setPersonCount(count);
                } else {
                    pageLabelResult.setPersonCount(0);
                }
            }
        }
        // The total comes from the Page, so it covers all matching rows and not only this page.
        pageAble = new LansatecPageAble(res, page, ret.getTotal());

        return LansatecResult.success(pageAble);
    }

    /**
     * Builds the export list of live labels for the business. Rows are read in chunks of
     * rowsOfPage, then each label gets its person count, its online and offline device names and
     * its zone names. Any exception becomes a ServiceException.
     */
    @Override
    public LansatecResult<List<PageLabelResult>> listByPage(PageLabelParam param, LansatecCallContext context) throws ServiceException {

        String businessId = StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId();
        try {
            GetsLabelDTO dto = BeanCopyUtils.copyProperties(param, new GetsLabelDTO());
            dto.setIsDel(DelStatusEnum.NORAML.getCode());
            dto.setBusinessId(businessId);
            long s1 = System.currentTimeMillis();
            int totalCount = imgStoreLabelMapper.count(dto);

            long e1 = System.currentTimeMillis();
            logger.info("标签导出查询总数{},耗时{}毫秒", totalCount, (e1 - s1));
            // Ceiling division. For example, 12001 rows with a page size of 5000 gives 2 full
            // pages plus a remainder of 2001, so 3 pages. Zero rows still runs one query.
            int totalPage = 1;
            if (totalCount != 0) {
                totalPage = totalCount % rowsOfPage == 0 ? totalCount / rowsOfPage : totalCount / rowsOfPage + 1;
            }
            // Capacity is preset to the counted total so the list does not grow while the chunks
            // are appended.
            List<Label> labelList = Lists.newArrayListWithCapacity(totalCount);
            for (int i = 1; i <= totalPage; i++) {
                // Paging is set again on each pass because PageHelper applies to one query only.
                // Ordering by update time with ID as tie-break gives each pass the same row order.
                PageHelper.startPage(i, rowsOfPage);
                PageHelper.orderBy("LAST_UPDATE_TIME DESC, ID DESC");
                logger.info("分页查询标签信息列表,查询参数:[{}]", JSON.toJSONString(dto));
                long s2 = System.currentTimeMillis();
                Page<Label> gets = (Page<Label>) imgStoreLabelMapper.gets(dto);
                long e2 = System.currentTimeMillis();
                logger.info("标签导出第{}次分页查询,耗时{}毫秒", i, (e2 - s2));
                labelList.addAll(gets.getResult());
            }
            List<PageLabelResult> res = BeanCopyUtils.copy(labelList, PageLabelResult.class);
            List<String> labelIds = new ArrayList<>();
            for (PageLabelResult labelResult : res) {
                labelIds.add(labelResult.getId());
            }
            if (labelIds.size() > 0) {
                List<LabelCountDTO> counts = imgStoreLabelMapper.getCountByLabels(labelIds);
                Map<String, Integer> map = new HashMap<>();
                for (LabelCountDTO labelCountDTO : counts) {
                    map.put(labelCountDTO.getId(), labelCountDTO.getCount());
                }

                for (PageLabelResult pageLabelResult : res) {
                    Integer count = map.get(pageLabelResult.getId());
                    if (count != null) {
                        pageLabelResult.setPersonCount(count);
                    } else {
                        pageLabelResult.setPersonCount(0);
                    }

                    //查询标签下绑定的设备名称
                    AcsDeviceRestructureConditionForm conditionForm = new AcsDeviceRestructureConditionForm();
                    conditionForm.setLabelId(pageLabelResult.getId());
                    conditionForm.setBusinessId(businessId);

                    // Each label costs one call to each remote client, so n labels make 2n remote
                    // calls.
                    LansatecResult<List<AcsDeviceNewResult>> deviceList = crkAccessFeignClient.listCondition(conditionForm);
                    // Devices whose status equals "2" are joined with commas into online, and
                    // every other status into offline. For example, A(2), B(1), C(2) gives "A,C"
                    // and "B". An empty device list leaves both fields unset.
                    if (!CollectionUtils.isEmpty(deviceList.getData())) {
                        String online = "";
                        String offline = "";
                        for (int i = 0; i < deviceList.getData().size(); i++) {
                            if ("2".equals(deviceList.getData().get(i).getDeviceOnlineStatus())) {
                                if ("".equals(online)) {
                                    online += deviceList.getData().get(i).getDeviceName();
                                } else {
                                    online += "," + deviceList.getData().get(i).getDeviceName();
                                }
                            } else {
                                if ("".equals(offline)) {
                                    offline += deviceList.getData().get(i).getDeviceName();
                                } else {
                                    // A char ',' concatenated with a String gives a String, so the
                                    // separator matches the online branch.
                                    offline += ',' + deviceList.getData().get(i).getDeviceName();
                                }
                            }
                        }
                        pageLabelResult.setOnlineDevices(online);
                        pageLabelResult.setOfflineDevices(offline);
                    }

                    //获取标签分区信息
                    AcsRestructureQueryForm acsPassRuleImageForm = new AcsRestructureQueryForm();
                    acsPassRuleImageForm.setLabelId(pageLabelResult.getId());
                    acsPassRuleImageForm.setBusinessId(businessId);
                    LansatecResult<List<AcsDeviceRestructureResult>> images = elevatorFeignClient.listCondition(acsPassRuleImageForm);

                    // Zone names are set only when the result code equals "00000000". They are
                    // joined with commas in the order returned.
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
                        pageLabelResult.setFloorNames(zoneNames);
                    }
                }
            }
            return LansatecResult.success(res);
        } catch (Exception e) {
            // Logs the exception class and message and rethrows as ServiceException, so callers of
            // this method get an exception where page returns a fail result.
            logger.error("执行报错 {}: {}", e.getClass().getName(), e.getMessage());
            throw new ServiceException("53003702", getMessage("53003702"));
        }
    }

    /**
     * Returns all labels matching the filters copied from the parameter plus the resolved business
     * id, without paging; this method sets no isDel filter itself.
     */
    public LansatecResult<List<LabelResult>> getAllLabels(PageLabelParam param, LansatecCallContext context) {
        GetsLabelDTO pageLabelDTO = BeanCopyUtils.copyProperties(param, GetsLabelDTO.class);
        pageLabelDTO.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        List<Label> allLabels = imgStoreLabelMapper.getAllLabels(pageLabelDTO);
        List<LabelResult> labelResults = BeanCopyUtils.copy(allLabels, LabelResult.class);
        return LansatecResult.success(labelResults);
    }

    /**
     * Links persons to a live label of the business. It checks the label, requires person ids and
     * saves a log. It then drops ids that are already linked and checks that the rest are live
     * persons of the business. Finally it inserts the links, refreshes those persons' update time,
     * and creates and runs sync tasks.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> addPerson(LabelAddPersonParam personParam, LansatecCallContext context) {

        String businessId = StringUtils.isEmpty(personParam.getBusinessId()) ? context.getCompany().getCompanyId() : personParam.getBusinessId();
        Label lab = imgStoreLabelMapper.selectByPrimaryKey(personParam.getLabelId());
        // The label must exist, must not be soft-deleted and must belong to the resolved business.
        if (lab == null || lab.getIsDel() == 1 || !businessId.equals(lab.getBusinessId())) {
            return LansatecResult.fail("53003701", getMessage("53003701"));
        }

        // 支持一次选择多个人员添加到指定标签下
        if (personParam.getPersonIds() == null || personParam.getPersonIds().size() == 0) {
            return LansatecResult.fail("53060411", getMessage("53060411"));
        }

        SysLog logParam = new SysLog();
        logParam.setLogType(5);
        logParam.setRemark(OperationLogEnum.LABEL_PERSON_ADD.getName());
        saveSysLog(logParam, context);


        // 排除已关联该标签的人员
        List<String> personIds = imgStoreLabelMapper.getPersonIdInRef(BeanCopyUtils.copyProperties(personParam, AddPersonLabelDTO.class));
        if (personIds.size() > 0) {
            // removeAll changes the caller's list in place, and that trimmed list drives the
            // insert, the update and the sync tasks below. For example, [p1,p2,p3] with p2 already
            // linked leaves [p1,p3].
            personParam.getPersonIds().removeAll(personIds);
        }
        // Every requested person is already linked, so there is nothing to insert and the call
        // succeeds.
        if (personParam.getPersonIds().size() == 0) {
            return LansatecResult.success(Boolean.TRUE);
        }

        // 检测所有传递人员id的正确性 核对条数
        ImgStorePersonQueryDto dto = new ImgStorePersonQueryDto();
        dto.setIds(personParam.getPersonIds());
        dto.setBusinessId(businessId);
        dto.setIsDel(DelStatusEnum.NORAML.getCode());
        // Any id that is not a live person of this business makes the found count differ from the
        // requested count, and the whole request is rejected before anything is inserted.
        if (personMapper.gets(dto).size() != personParam.getPersonIds().size()) {
            return LansatecResult.fail("53003311", getMessage("53003311"));
        }


        List<ImgStorePersonLabel> labels = new ArrayList<>();
        // All new link rows share one create and update timestamp.
        long time = System.currentTimeMillis();
        for (String id : personParam.getPersonIds()) {
            ImgStorePersonLabel label = new ImgStorePersonLabel();
            label.setId(getPrimaryId());
            label.setCreateUserId(context.getUser().getCaller());
            label.setLabelId(personParam.getLabelId());
            label.setLastUpdateUserId(context.getUser().getCaller());
            label.setPersonId(id);
            label.setCreateTime(time);
            label.setLastUpdateTime(time);
            labels.add(label);
        }
        imgStoreLabelMapper.batchInsert(labels);

        ImgStorePersonBatchUpdateDto record = new ImgStorePersonBatchUpdateDto();
        record.setIds(personParam.getPersonIds());
        record.setLastUpdateTime(System.currentTimeMillis());
        // Only the persons' last update time is set in this batch update.
        personMapper.updateBatchByIds(record);
        //创建标签人员新增同步任务
        List<String> imageIdResultList = cpImageStorePersonSynManager.addGroupPersonSynTask(personParam.getLabelId(), personParam.getPersonIds(), true);
        //并行处理同步任务
        if (Collections3.isNotEmpty(imageIdResultList)) {
            // parallelStream handles tasks on the common fork-join pool, so tasks for different
            // image ids may run at the same time and in any order.
            imageIdResultList.parallelStream().forEach(imageId -> {
                cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId);
            });
        }

        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Unlinks persons from a label found by id and business. A null or empty person list returns
     * success with no change, no log and no sync tasks.
     */
    @LansatecParamsValidate
    public LansatecResult<Boolean> delPerson(DelPersonLabelParam param, LansatecCallContext context) {
        GetsLabelDTO getsLabelDTO = new GetsLabelDTO();
        getsLabelDTO.setId(param.getLabelId());
        getsLabelDTO.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        List<Label> labelList = imgStoreLabelMapper.gets(getsLabelDTO);

        if (labelList.size() == 0) {
            return LansatecResult.fail("53003701", getMessage("53003701"));
        }
        if (param.getPersonIds() != null && param.getPersonIds().size() > 0) {
            SysLog logParam = new SysLog();
            logParam.setLogType(6);
            logParam.setRemark(OperationLogEnum.LABEL_PERSON_DELETE.getName());
            saveSysLog(logParam, context);
            // The parameter is copied into DelPersonLabelDTO, so the delete uses its label id and
            // person ids.
            imgStoreLabelMapper.deletePerson(BeanCopyUtils.copyProperties(param, DelPersonLabelDTO.class));
            ImgStorePersonBatchUpdateDto record = new ImgStorePersonBatchUpdateDto();
            record.setIds(param.getPersonIds());
            record.setLastUpdateTime(System.currentTimeMillis());
            personMapper.updateBatchByIds(record);
            //创建标签人员移除同步任务
            List<String> imageIdResultList = cpImageStorePersonSynManager.addGroupPersonSynTask(param.getLabelId(), param.getPersonIds(), false);
            //并行处理同步任务
            if (Collections3.isNotEmpty(imageIdResultList)) {
                imageIdResultList.parallelStream().forEach(imageId -> {
                    cpImageStorePersonSynManager.handleGroupPersonSynTask(imageId);
                });
            }
        }

        return LansatecResult.success(Boolean.TRUE);
    }

    /**
     * Looks up a label by any mix of id, name and code within the business and copies the first
     * match. If nothing matches, it returns success with null data.
     */
    public LansatecResult<LabelResult> detail(PageLabelParam param, LansatecCallContext context) {
        LabelResult labelResult = null;
        GetsLabelDTO getsLabelDTO = new GetsLabelDTO();
        getsLabelDTO.setId(param.getId());
        getsLabelDTO.setName(param.getName());
        getsLabelDTO.setCode(param.getCode());
        getsLabelDTO.setBusinessId(StringUtils.isEmpty(param.getBusinessId()) ? context.getCompany().getCompanyId() : param.getBusinessId());
        List<Label> labelList = imgStoreLabelMapper.gets(getsLabelDTO);
        if (labelList != null && labelList.size() > 0) {
            Label label = labelList.get(0);
            labelResult = BeanCopyUtils.copyProperties(label, LabelResult.class);
        }
        return LansatecResult.success(labelResult);
    }

    /**
     * Fills the audit fields of an operation log and inserts it. The login name doubles as the
     * contact person, and the business id always comes from the caller's company, even when the
     * operation used a business id from the parameter.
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
        param.setModule("label");
        param.setStatus(1);

        // RequestContextHolder only holds attributes on a thread bound to a web request, so this
        // method must run while such a request is being handled.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();

        HttpServletRequest request = requestAttributes.getRequest();

        param.setIp(ToolUtil.getClientIp(request));

        // Insert failures are caught and logged, so a failed log never fails the calling
        // operation.
        try {
            sysLogMapper.addLog(param);
        } catch (Exception e) {
            logger.error("新增系统操作日志失败,失败原因是：{}", e);
        }

    }


}
