/*
 * Works out which people belong to each image store, and keeps each person's store membership
 * record in step with the face-modelling results. Membership rules are rows in the image-store
 * association table: include or exclude actions on organizations, labels and single persons, plus
 * a per-store match-pattern row and a store-wide validity row. getCurrentAssociatedPersonIds
 * expands all rules of one store into person ids. getImageStoreIdsByPerson and
 * getGroupPersonRefByPersons instead test one person at a time through matchGroupPersonRef. The
 * two handleGroupPersonChange methods write modelling results back into group-person records: the
 * first pages a sync feed whose cursor lives in Redis, and the second queries the face tool
 * service for records that waitSyncList returns.
 */
package cn.lansatec.service.organization.service;

import cn.lansatec.client.aggregate.application.service.ApplicationImageStoreService;
import cn.lansatec.client.aggregate.common.enums.DelStatusEnum;
import cn.lansatec.client.aggregate.common.enums.GroupModelStatusEnum;
import cn.lansatec.client.aggregate.group.param.AgImageStoreImageSyncParam;
import cn.lansatec.client.aggregate.group.result.AgImageStoreImageResult;
import cn.lansatec.client.aggregate.group.service.AgImageStoreImageService;
import cn.lansatec.client.aggregate.group.service.AgImageStoreService;
import cn.lansatec.client.organization.common.enums.CpImageStoreMatchPatternEnum;
import cn.lansatec.client.organization.result.BatchSearchFaceResult;
import cn.lansatec.client.organization.result.SearchFaceResult;
import cn.lansatec.client.organization.service.store.param.CpSearchFaceParam;
import cn.lansatec.client.organization.service.store.result.AssociatedResult;
import cn.lansatec.client.organization.service.store.service.CpImageStoreToolService;
import cn.lansatec.cloud.context.LansatecCallContext;
import cn.lansatec.cloud.exception.ServiceException;
import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.data.organization.dto.GetsImageStoreAssociatedDTO;
import cn.lansatec.data.organization.dto.GroupPersonRefDTO;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.dto.LabelCriteriesDTO;
import cn.lansatec.data.organization.dto.OrgCriteriesDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.ImgStorePersonLabel;
import cn.lansatec.data.organization.entity.ImgStorePersonOrganization;
import cn.lansatec.data.organization.entity.IsImageStoreAssociated;
import cn.lansatec.data.organization.mapper.DevicePersonSyncLogMapper;
import cn.lansatec.data.organization.mapper.GroupPersonRefMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonLabelMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonMapper;
import cn.lansatec.data.organization.mapper.ImgStorePersonOrganizationMapper;
import cn.lansatec.data.organization.mapper.IsImageStoreAssociatedMapper;
import cn.lansatec.service.organization.common.AbstractImagStoreService;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springside.modules.utils.Collections3;

@Service
public class CpImageStorePersonManager extends AbstractImagStoreService {

    /**
     * Redis key for the sync cursor, stored as "lastUpdateTime,imageId". handleGroupPersonChange
     * reads it at the top of every page and rewrites it after each non-empty page.
     */
    private static final String LAST_SYNC_IMAGE_KEY = "cp_image_syn_last_flag";

    @Autowired
    private AgImageStoreService agImageStoreService;
    @Autowired
    private AgImageStoreImageService agImageStoreImageService;
    @Autowired
    private IsImageStoreAssociatedMapper imageStoreAssociatedMapper;
    @Autowired
    private ImgStorePersonLabelMapper imgStorePersonLabelMapper;
    @Autowired
    private ImgStorePersonMapper personMapper;
    @Autowired
    private ImgStorePersonOrganizationMapper imgStorePersonOrganizationMapper;
    @Autowired
    private GroupPersonRefMapper groupPersonRefMapper;
    @Resource
    private DevicePersonSyncLogMapper devicePersonSyncLogMapper;
    @Autowired
    private CpImageStoreSyncManager cpImageStoreSyncManager;
    @Resource
    private CpImageStorePersonTxHandler cpImageStorePersonTxHandler;
    @Autowired
    private StringRedisTemplate redisTemplate;
    @Resource
    private CpImageStoreToolService cpImageStoreToolService;
    @Resource
    private ApplicationImageStoreService appImageStoreService;


    /**
     * Private and set only in init, so nothing outside this class can change it.
     */
    private LansatecCallContext context;

    /**
     * Runs once after dependency injection, so the context comes from the inherited
     * getLansatecContext only after the bean's collaborators are in place.
     */
    @PostConstruct
    public void init() {
        context = getLansatecContext();
    }

    /**
     * Collects the distinct store ids of association rows that name objId with the given action.
     * The set folds several rows for the same store into one entry. If no rows match, the method
     * returns an empty set, never null.
     */
    public Set<String> getImageStoreIdsByObjId(String objId, Integer associatedAction){
        Set<String> imageStoreIdSet = new HashSet<>();
        GetsImageStoreAssociatedDTO associatedParam = new GetsImageStoreAssociatedDTO();
        associatedParam.setAssociatedObjectId(objId);
        associatedParam.setAssociatedAction(associatedAction);

        List<IsImageStoreAssociated> associatedList = imageStoreAssociatedMapper.gets(associatedParam);
        if(CollectionUtils.isEmpty(associatedList)){
            return imageStoreIdSet;
        }
        // Each row contributes its store id, so three rows across two stores give a set of two
        // ids.
        associatedList.stream().forEach(associated -> {
            imageStoreIdSet.add(associated.getImageStoreId());
        });
        return imageStoreIdSet;
    }

    /**
     * @Description 根据图库id和人员ids,返回符合该图库规则的人员
     */
    @Transactional(rollbackFor = Exception.class, isolation = Isolation.READ_COMMITTED)
    public Map<String,GroupPersonRef> getGroupPersonRefByPersons(String imageStoreId, List<String> personIds){
        // The map is keyed by person id. A person whose rules do not admit them to the store gets
        // no entry rather than a null value; 500 is only the initial capacity.
        Map<String, GroupPersonRef> personResultMap = new HashMap<>(500);
        // personIds must not be null. Each person costs an organization query, a label query and
        // an association query, plus two more inside matchGroupPersonRef, so the cost grows
        // linearly with the list.
        personIds.stream().forEach(personId -> {
            List<String> associatedObjectIds = getAssociatedObjectIdsByPersonId(personId);
            GetsImageStoreAssociatedDTO associatedParam = new GetsImageStoreAssociatedDTO();
            associatedParam.setImageStoreId(imageStoreId);
            // The query is narrowed to this store and to the person's organization ids, label ids
            // and own id, which are exactly the rows that matchGroupPersonRef tallies.
            associatedParam.setAssociatedObjectIds(associatedObjectIds);
            List<IsImageStoreAssociated> associatedList = imageStoreAssociatedMapper.gets(associatedParam);
            // A person with no rows in this store is skipped without running the match, since no
            // rule could admit them.
            if(Collections3.isNotEmpty(associatedList)){
                GroupPersonRef groupPersonRef = matchGroupPersonRef(imageStoreId, personId, associatedList);
                if(groupPersonRef != null){
                    personResultMap.put(personId, groupPersonRef);
                }
            }
        });
        return personResultMap;
    }

    /**
     * Builds every object id a rule could target for this person: each organization id, then each
     * label id, then the person id itself. A person with two organizations and one label gives
     * four entries. Because the person id is always appended, the list is never empty.
     */
    private List<String> getAssociatedObjectIdsByPersonId(String personId){
        List<String> associatedObjectIds = new ArrayList<>();
        ImgStorePersonOrganization personOrgParam = new ImgStorePersonOrganization();
        personOrgParam.setPersonId(personId);
        List<ImgStorePersonOrganization> personOrgResult = imgStorePersonOrganizationMapper.select(personOrgParam);
        if(!CollectionUtils.isEmpty(personOrgResult)){
            // extractToList reads the property named by the string, so renaming the orgId or
            // labelId field breaks this at run time, not at compile time.
            associatedObjectIds.addAll(Collections3.extractToList(personOrgResult, "orgId"));
        }

        ImgStorePersonLabel personLabelParam = new ImgStorePersonLabel();
        personLabelParam.setPersonId(personId);
        List<ImgStorePersonLabel> personLabelResult = imgStorePersonLabelMapper.select(personLabelParam);
        if(!CollectionUtils.isEmpty(personLabelResult)){
            associatedObjectIds.addAll(Collections3.extractToList(personLabelResult, "labelId"));
        }
        associatedObjectIds.add(personId);

        return associatedObjectIds;
    }

    /**
     * Decides whether one person belongs in a store, given only that store's rows aimed at the
     * person's organizations, labels or own id. It returns a filled record on a match and null
     * otherwise. It runs two queries of its own, for the pattern row and the validity row, so
     * callers holding rows from several stores must group them by store first.
     */
    private GroupPersonRef matchGroupPersonRef(String imageStoreId, String personId, List<IsImageStoreAssociated> associatedList){

        //匹配模式(标签和部门的交集或并集)
        String matchPattern = null;
        // With no type 4 row for this store, the pattern stays null, which takes the union.
        GetsImageStoreAssociatedDTO matchParam = new GetsImageStoreAssociatedDTO();
        matchParam.setImageStoreId(imageStoreId);
        matchParam.setAssociatedObjectIdType(4);
        List<IsImageStoreAssociated> matchResultList = imageStoreAssociatedMapper.gets(matchParam);
        // Only the first pattern row is used; any further ones are ignored.
        if(matchResultList!=null && matchResultList.size()>0){
            matchPattern = matchResultList.get(0).getAssociatedObjectId();
        }

        //获得图像库的有效期
        GetsImageStoreAssociatedDTO imageStoreAssociatedDTO = new GetsImageStoreAssociatedDTO();
        imageStoreAssociatedDTO.setImageStoreId(imageStoreId);
        imageStoreAssociatedDTO.setAssociatedAction(0);
        imageStoreAssociatedDTO.setAssociatedObjectIdType(5);
        List<IsImageStoreAssociated> imageStoreAssociatedList = imageStoreAssociatedMapper.gets(imageStoreAssociatedDTO);
        // A missing validity row is replaced by an empty entity, so the getters below give null
        // dates instead of throwing.
        IsImageStoreAssociated imageStoreAssociated = CollectionUtils.isEmpty(imageStoreAssociatedList)?new IsImageStoreAssociated():imageStoreAssociatedList.get(0);

        int includeLabelNum = 0; //加入标签
        int includeOrganizationNum = 0; //加入部门
        int includePersonNum = 0; //加入人员
        int excludeLabelNum = 0; //排除标签
        int excludePersonNum = 0; //排除人员

        GroupPersonRef groupPersonRef = new GroupPersonRef();
        groupPersonRef.setImageStoreId(imageStoreId);
        groupPersonRef.setPersonId(personId);
        //默认人员在当前图库中有效
        groupPersonRef.setStatus((short)0);
        groupPersonRef.setExpiryBeginDate(imageStoreAssociated.getExpiryBeginDate());
        groupPersonRef.setExpiryEndDate(imageStoreAssociated.getExpiryEndDate());
        groupPersonRef.setValidDateCron(imageStoreAssociated.getValidDateCron());
        // checkGroupPersonStatus from the base class derives the status from the begin and end
        // dates, which replaces the default 0 set just above.
        Short checkGroupPersonStatus = checkGroupPersonStatus(imageStoreAssociated.getExpiryBeginDate(), imageStoreAssociated.getExpiryEndDate());
        groupPersonRef.setStatus(checkGroupPersonStatus);

        //处理获取到的规则信息
        for(IsImageStoreAssociated associated : associatedList){
            if(0 == associated.getAssociatedAction()){
                if(1 == associated.getAssociatedObjectIdType()){
                    includeOrganizationNum++;
                }else if(2 == associated.getAssociatedObjectIdType()){
                    includeLabelNum++;
                }else if(3 == associated.getAssociatedObjectIdType()){
                    includePersonNum++;
                    // A direct person include carries its own validity window, which replaces the
                    // store-wide one. If the person has several such rows, the last one read wins.
                    groupPersonRef.setExpiryBeginDate(associated.getExpiryBeginDate());
                    groupPersonRef.setExpiryEndDate(associated.getExpiryEndDate());
                    groupPersonRef.setValidDateCron(associated.getValidDateCron());
                    Short checkPersonStatus = checkGroupPersonStatus(associated.getExpiryBeginDate(), associated.getExpiryEndDate());
                    groupPersonRef.setStatus(checkPersonStatus);
                }
            }else if(1 == associated.getAssociatedAction()){
                if(2 == associated.getAssociatedObjectIdType()){
                    excludeLabelNum++;
                }else if(3 == associated.getAssociatedObjectIdType()){
                    excludePersonNum++;
                }
            }
        }

        //判断当前人员是否在此图库中符合条件
        boolean match = false;
        // Under UNITE the person needs at least one included label and at least one included
        // organization. Any other pattern value, null included, needs only one of the two.
        if(CpImageStoreMatchPatternEnum.UNITE.getCode().equals(matchPattern)){
            if(includeLabelNum>0 && includeOrganizationNum>0){
                match = true;
            }
        }else{
            if(includeLabelNum>0 || includeOrganizationNum>0){
                match = true;
            }
        }
        // The order of the four checks sets the precedence: a label exclusion overrides group
        // inclusion, a direct include overrides that, and a direct exclusion overrides everything.
        // Example: a person in an included organization who carries an excluded label is dropped,
        // a type 3 include row puts them back, and a type 3 exclude row removes them again.
        if(excludeLabelNum>0){
            match = false;
        }
        if(includePersonNum>0){
            match = true;
        }
        if(excludePersonNum>0){
            match = false;
        }

        // The record returned carries either the store-wide window or the person's own include
        // window, with the status to match.
        if(match){
            return groupPersonRef;
        }

        return null;
    }

    /**
     * @Description 根据personId反查出符合条件的图库
     */
    public Map<String,GroupPersonRef> getImageStoreIdsByPerson(String personId){
        Map<String, GroupPersonRef> personResultMap = new HashMap<>(500);

        List<String> associatedObjectIds = getAssociatedObjectIdsByPersonId(personId);

        GetsImageStoreAssociatedDTO associatedParam = new GetsImageStoreAssociatedDTO();
        // Only object ids are set, with no store, so rows from every store that mentions the
        // person, their organizations or their labels come back together.
        associatedParam.setAssociatedObjectIds(associatedObjectIds);

        List<IsImageStoreAssociated> associatedList = imageStoreAssociatedMapper.gets(associatedParam);
        // A person that no rule mentions gets an empty map.
        if(CollectionUtils.isEmpty(associatedList)){
            return personResultMap;
        }
        //按图库id分组
        Map<String, List<IsImageStoreAssociated>> imageStoreAssociatedMap = associatedList.stream().collect(Collectors.groupingBy(IsImageStoreAssociated::getImageStoreId));
        //遍历所有图库判断当前人是否符合图库要求
        imageStoreAssociatedMap.keySet().forEach(key ->{
            // Each call sees only one store's rows, so counts from one store never leak into
            // another's decision. A store whose rules reject the person adds no entry.
            GroupPersonRef groupPersonRef = matchGroupPersonRef(key, personId, imageStoreAssociatedMap.get(key));
            if(groupPersonRef != null){
                personResultMap.put(key, groupPersonRef);
            }
        });

        return personResultMap;
    }

    /**
     * @Description 根据imageStoreId获取到所有关联的人id
     */
    @Transactional(rollbackFor = Exception.class, isolation = org.springframework.transaction.annotation.Isolation.READ_COMMITTED)
    public Map<String,GroupPersonRef> getCurrentAssociatedPersonIds(String imageStoreId){
        //获取所有关联关系
        GetsImageStoreAssociatedDTO getsImageStoreAssociatedDTO = new GetsImageStoreAssociatedDTO();
        // All of the store's rule rows are read at once and then expanded into person ids through
        // the label and organization mappers. The order of the later steps sets the precedence, as
        // in matchGroupPersonRef.
        getsImageStoreAssociatedDTO.setImageStoreId(imageStoreId);
        List<IsImageStoreAssociated> associatedList = imageStoreAssociatedMapper.gets(getsImageStoreAssociatedDTO);

        //匹配模式(标签和部门的交集或并集)
        String matchPattern = null;

        //加入标签ids
        List<String> includeLabelIds = new ArrayList<>();
        //加入部门
        List<String> includeOrganizationIds = new ArrayList<>();
        //加入人员
        List<String> includePersonIds = new ArrayList<>();
        // Keeps each directly included person's own include row, keyed by person id, so its
        // validity window can be applied when direct includes are added near the end.
        Map<String, AssociatedResult> includePersonMap = new HashMap<>();

        //排除标签ids
        List<String> excludeLabelIds = new ArrayList<>();
        //排除人员
        List<String> excludePersonIds = new ArrayList<>();

        //整个图库的有效期
        IsImageStoreAssociated includeImageStoreAssociated = null;

        //处理获取到的规则信息
        for(IsImageStoreAssociated associated : associatedList){
            // Pattern rows are handled before the action test, so their action value never
            // matters. If there are several, the last one read wins.
            if(4 == associated.getAssociatedObjectIdType()){
                matchPattern = associated.getAssociatedObjectId();
                continue;
            }
            if(0 == associated.getAssociatedAction()){
                if(1 == associated.getAssociatedObjectIdType()){
                    includeOrganizationIds.add(associated.getAssociatedObjectId());
                }else if(2 == associated.getAssociatedObjectIdType()){
                    includeLabelIds.add(associated.getAssociatedObjectId());
                }else if(3 == associated.getAssociatedObjectIdType()){
                    includePersonIds.add(associated.getAssociatedObjectId());
                    AssociatedResult associatedResult = new AssociatedResult();
                    BeanCopyUtils.copyProperties(associated, associatedResult);
                    associatedResult.setObjectId(associated.getAssociatedObjectId());
                    includePersonMap.put(associated.getAssociatedObjectId(), associatedResult);
                } else if (5 ==associated.getAssociatedObjectIdType()){
                    // Only an include-action type 5 row counts as the store's validity window; if
                    // there are several, the last one wins.
                    includeImageStoreAssociated = associated;
                }
            }else if(1 == associated.getAssociatedAction()){
                if(2 == associated.getAssociatedObjectIdType()){
                    excludeLabelIds.add(associated.getAssociatedObjectId());
                }else if(3 == associated.getAssociatedObjectIdType()){
                    excludePersonIds.add(associated.getAssociatedObjectId());
                }
            }
        }

        LabelCriteriesDTO criteries = new LabelCriteriesDTO();

        //加入的人员ids
        Map<String, GroupPersonRef> personResultMap = new HashMap<>(500);
        //已拉取标签下的人员id
        Set<String> addLabelPersonIds = null;
        //已拉取部门下的人员id
        Set<String> addOrgPersonIds = null;

        // A null set, not an empty one, means the store has no label rules. The UNITE branch
        // depends on this: with label rules but no organization rules, nobody is added from either
        // source.
        if(!CollectionUtils.isEmpty(includeLabelIds)){
            criteries.setLabelList(includeLabelIds);
            addLabelPersonIds = imgStorePersonLabelMapper.getPersonIdsByLabelAndCriteries(criteries);
        }

        if(!CollectionUtils.isEmpty(includeOrganizationIds)){
            OrgCriteriesDTO orgCriteries = new OrgCriteriesDTO();
            orgCriteries.setOrgIds(includeOrganizationIds);
            addOrgPersonIds = imgStorePersonOrganizationMapper.getPersonIdsByOrgIdsAndCriteries(orgCriteries);
        }

        // Example under UNITE: label persons {A,B,C} and organization persons {B,C,D} give {B,C}.
        if(CpImageStoreMatchPatternEnum.UNITE.getCode().equals(matchPattern)){
            if(addLabelPersonIds!=null && addOrgPersonIds!=null){
                Set<String> addPersonIds = new HashSet<>(500);
                addPersonIds.addAll(addLabelPersonIds);
                addPersonIds.retainAll(addOrgPersonIds);
                // A copy that is effectively final is needed because the lambda cannot capture the
                // reassigned local.
                IsImageStoreAssociated finalIncludeImageStoreAssociated = includeImageStoreAssociated;
                addPersonIds.forEach(personId -> {
                    GroupPersonRef groupPersonRef = new GroupPersonRef();
                    groupPersonRef.setImageStoreId(imageStoreId);
                    groupPersonRef.setPersonId(personId);
                    // With no validity row, Optional yields null dates and cron, and the status is
                    // derived from those nulls.
                    groupPersonRef.setExpiryBeginDate(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getExpiryBeginDate()).orElse(null));
                    groupPersonRef.setExpiryEndDate(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getExpiryEndDate()).orElse(null));
                    groupPersonRef.setValidDateCron(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getValidDateCron()).orElse(null));
                    Short checkGroupPersonStatus = checkGroupPersonStatus(groupPersonRef.getExpiryBeginDate(), groupPersonRef.getExpiryEndDate());
                    groupPersonRef.setStatus(checkGroupPersonStatus);
                    personResultMap.put(personId, groupPersonRef);
                });
            }
        }else{
            //并集
            Set<String> addPersonIds = new HashSet<>(500);
            // Union: {A,B,C} and {B,C,D} give {A,B,C,D}. Either set may be null when its kind of
            // rule is absent.
            if(addLabelPersonIds!=null){
                addPersonIds.addAll(addLabelPersonIds);
            }
            if(addOrgPersonIds!=null){
                addPersonIds.addAll(addOrgPersonIds);
            }
            IsImageStoreAssociated finalIncludeImageStoreAssociated = includeImageStoreAssociated;
            addPersonIds.forEach(personId -> {
                GroupPersonRef groupPersonRef = new GroupPersonRef();
                groupPersonRef.setImageStoreId(imageStoreId);
                groupPersonRef.setPersonId(personId);
                groupPersonRef.setExpiryBeginDate(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getExpiryBeginDate()).orElse(null));
                groupPersonRef.setExpiryEndDate(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getExpiryEndDate()).orElse(null));
                groupPersonRef.setValidDateCron(Optional.ofNullable(finalIncludeImageStoreAssociated).map(associated -> associated.getValidDateCron()).orElse(null));
                Short checkGroupPersonStatus = checkGroupPersonStatus(groupPersonRef.getExpiryBeginDate(), groupPersonRef.getExpiryEndDate());
                groupPersonRef.setStatus(checkGroupPersonStatus);
                personResultMap.put(personId, groupPersonRef);
            });
        }

        // Label exclusion runs after group inclusion but before direct includes, so a person
        // removed by label can still be added back by a type 3 include row.
        if(!CollectionUtils.isEmpty(excludeLabelIds)){
            criteries = new LabelCriteriesDTO();
            criteries.setLabelList(excludeLabelIds);
            //已排除标签下的人员id
            Set<String> removePersonIds = imgStorePersonLabelMapper.getPersonIdsByLabelAndCriteries(criteries);
            removePersonIds.forEach(personResultMap::remove);
        }

        //加入人员ids
        if(!CollectionUtils.isEmpty(includePersonIds)){
            //加入的人员
            ImgStorePersonQueryDto record = new ImgStorePersonQueryDto();
            // Direct includes are re-read from the person table and only rows with isDel 0 are
            // kept, so including a deleted person adds nothing.
            record.setIds(includePersonIds);
            record.setIsDel((short) 0);
            List<ImgStorePerson> gets = personMapper.gets(record);
            if(gets != null && gets.size() > 0){
                gets.forEach(imgStorePerson -> {
                    // The include row's own validity window is used. Because put replaces by key,
                    // it overrides any store-wide entry the person already got through a label or
                    // organization.
                    AssociatedResult associatedResult = includePersonMap.get(imgStorePerson.getId());
                    GroupPersonRef groupPersonRef = new GroupPersonRef();
                    groupPersonRef.setImageStoreId(imageStoreId);
                    groupPersonRef.setPersonId(associatedResult.getObjectId());
                    groupPersonRef.setExpiryBeginDate(associatedResult.getExpiryBeginDate());
                    groupPersonRef.setExpiryEndDate(associatedResult.getExpiryEndDate());
                    groupPersonRef.setValidDateCron(associatedResult.getValidDateCron());
                    Short checkGroupPersonStatus = checkGroupPersonStatus(associatedResult.getExpiryBeginDate(), associatedResult.getExpiryEndDate());
                    groupPersonRef.setStatus(checkGroupPersonStatus);
                    personResultMap.put(imgStorePerson.getId(), groupPersonRef);
                });
            }
        }

        //移除人员ids
        if(!CollectionUtils.isEmpty(excludePersonIds)){
            // Runs last, so a direct exclusion beats every inclusion, even a direct include of the
            // same person.
            excludePersonIds.forEach(personResultMap::remove);
        }

        //判断事务，不存在报警
        if(!TransactionSynchronizationManager.isActualTransactionActive()){
            logger.error("getCurrentAssociatedPersonIds接口 事务未生效");
        }

        return personResultMap;
    }

    /**
     * @Description 根据imageStoreId获取图库中已存在的人员关联
     */
    Map<String,GroupPersonRef> getOldAssociatedPersonIds(String imageStoreId, List<String> personIds){
        // Returns the store's existing group-person records keyed by person id. With a null or
        // empty personIds the person filter stays unset, so the query covers the whole store.
        QueryGroupPersonDTO queryGroupPersonDTO = new QueryGroupPersonDTO();
        queryGroupPersonDTO.setImageStoreId(imageStoreId);
        if(Collections3.isNotEmpty(personIds)){
            queryGroupPersonDTO.setPersonIds(personIds);
        }
        List<GroupPersonRef> oldPersonList = groupPersonRefMapper.query(queryGroupPersonDTO);
        Map<String,GroupPersonRef> oldPersonResultMap = new HashMap<>(500);
        // If two records share a person id, the one later in the query result replaces the
        // earlier.
        oldPersonList.forEach(groupPersonRef -> {
            GroupPersonRef ref = oldPersonResultMap.put(groupPersonRef.getPersonId(), groupPersonRef);
        });
        return oldPersonResultMap;
    }



    /**
     * Pages through the sync feed until it returns an empty page, copying each image result onto
     * the matching group-person records. The cursor starts at time 0 and image id "0" unless Redis
     * holds one. Redis is re-read at the top of each loop, so the value written after one page
     * drives the next request.
     */
    public void handleGroupPersonChange() throws ServiceException {
        logger.info("开始图库图片同步:[{}]", System.currentTimeMillis());
        Long lastSynTime = 0l;
        String lastImageId = "0";
        String lastImageStoreId = null;
        ImgStorePersonQueryDto imgStorePersonQuery = null;
        GroupPersonRef groupPersonRef = null;
        AgImageStoreImageResult lastResult = null;

        do{
            if(redisTemplate.hasKey(LAST_SYNC_IMAGE_KEY)){
                String lastFlagValue = redisTemplate.opsForValue().get(LAST_SYNC_IMAGE_KEY);
                // The cached value is split on the comma; for example "1500,42" gives lastSynTime
                // 1500 and lastImageId "42".
                lastSynTime = Long.valueOf(lastFlagValue.split(",")[0]);
                lastImageId = lastFlagValue.split(",")[1];
                logger.info("获取缓存数据,key={},value={}", LAST_SYNC_IMAGE_KEY, lastFlagValue);
            }
            AgImageStoreImageSyncParam imageQuery = new AgImageStoreImageSyncParam();
            imageQuery.setLastSynTime(lastSynTime);
            imageQuery.setLastImageId(lastImageId);
            //根据图库ID同步图库图片,目前没用到,写死null
            imageQuery.setImageStoreId(lastImageStoreId);
            LansatecResult<List<AgImageStoreImageResult>> imageQueryResult = agImageStoreImageService.sync(imageQuery);
            // A failed call throws ServiceException and stops paging. The Redis cursor keeps the
            // position written after the last finished page.
            if(!imageQueryResult.isSuccess()){
                logger.error("图库图片同步失败,result:{}", JSONObject.toJSONString(imageQueryResult));
                throw  new ServiceException(imageQueryResult.getCode(), imageQueryResult.getMessage());
            }
            List<AgImageStoreImageResult> resultList = imageQueryResult.getData();
            if(CollectionUtils.isEmpty(resultList)){
                logger.warn("没有需要同步的图库图片");
                // An empty page is the only normal way out of the loop.
                break;
            }
            for(AgImageStoreImageResult result : resultList){
                // Errors on one image are logged and skipped so the rest of the page still runs,
                // and the cursor still moves past that image.
                try{
                    //获取imageStorePerson
                    imgStorePersonQuery = new ImgStorePersonQueryDto();
                    imgStorePersonQuery.setImageId(result.getImageId());
                    List<ImgStorePerson> getsResult = personMapper.gets(imgStorePersonQuery);
                    if(CollectionUtils.isEmpty(getsResult)){
                        logger.warn("图库图片同步失败,根据imageId:[{}]获取不到人员信息", result.getImageId());
                        continue;
                    }

                    groupPersonRef = new GroupPersonRef();
                    groupPersonRef.setImageStoreId(result.getImageStoreId());
                    // Looks up this store's group-person records for every person whose image id
                    // matches. More than one person may share an image id, so several records can
                    // be updated together.
                    List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.selectByCondition(groupPersonRef, Collections3.extractToList(getsResult, "id"));
                    if(CollectionUtils.isEmpty(groupPersonRefList)){
                        logger.warn("图库图片同步失败,根据imageStoreId:[{}],personId:[{}]获取不到图库人员列表信息", result.getImageStoreId(), Collections3.extractToString(getsResult, "id", ","));
                        continue;
                    }

                    groupPersonRef.setGender(result.getGender());
                    groupPersonRef.setAge(result.getAge());
                    groupPersonRef.setGroupTime(result.getGroupTime());
                    // An image deleted upstream while modelling or after modelling is reset to
                    // waiting. Any other combination copies the upstream status as it is.
                    boolean needChangeStatus = DelStatusEnum.DELETED.getCode().shortValue() == result.getIsDel().shortValue()
                            && (GroupModelStatusEnum.MODEL_ING.getCode().shortValue() == result.getStatus().shortValue()
                            || GroupModelStatusEnum.MODEL_COMPLETED.getCode().shortValue() == result.getStatus().shortValue());
                    if(needChangeStatus){
                        groupPersonRef.setGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
                    }else{
                        groupPersonRef.setGroupStatus(result.getStatus());
                    }
                    groupPersonRef.setErrorMessage(result.getErrorMessage());
                    // The same gender, age, time, status and error message are written to every
                    // record found above, in one update by id.
                    groupPersonRefMapper.updateImageDataByIds(groupPersonRef, Collections3.extractToList(groupPersonRefList, "id") );
                }catch (Exception e){
                    logger.error("handleGroupPersonChange exception,imageStoreId:[{}],imageId:[{}]", result.getImageStoreId(), result.getImageId(), e);
                }
            }
            // The last item of the page becomes the new cursor. A missing update time falls back
            // to the lastSynTime used for this page, so the stored value never starts with "null".
            lastResult = resultList.get(resultList.size()-1);
            if(null != lastResult){
                if(null == lastResult.getLastUpdateTime()){
                    lastResult.setLastUpdateTime(lastSynTime);
                    logger.warn("最后更新时间为空,imageStoreId:[{}],imageId:[{}]", lastResult.getImageStoreId(), lastResult.getImageId());
                }
                redisTemplate.opsForValue().set(LAST_SYNC_IMAGE_KEY, lastResult.getLastUpdateTime() +","+lastResult.getImageId());
                logger.info("设置缓存数据,key={},value={}", LAST_SYNC_IMAGE_KEY, lastResult.getLastUpdateTime() +","+lastResult.getImageId());
            }
        }while(true);

        logger.info("结束图库图片同步:{}", System.currentTimeMillis());
    }

    /**
     * Asks the face tool service for results on records returned by waitSyncList. It groups them
     * by image store and refreshes each store through updateGroupPerson, logging and returning
     * early when nothing is waiting.
     */
    public void handleGroupPersonChange2() throws ServiceException {
        logger.info("开始图库图片同步:[{}]", System.currentTimeMillis());
        // The cut-off is ten minutes before now: 10 × 60000 ms = 600000 ms, so at a clock of
        // 1000000 ms the value passed is 400000.
        Long syncTime = System.currentTimeMillis() - 10 * 60000L;
        List<GroupPersonRefDTO> syncList = groupPersonRefMapper.waitSyncList(syncTime);
        if(CollectionUtils.isEmpty(syncList)){
            logger.warn("没有需要同步的图库图片");
            return;
        }
        Map<String, List<GroupPersonRefDTO>> groupSyncList = syncList.stream()
                .collect(Collectors.groupingBy(GroupPersonRefDTO::getImageStoreId));
        for(Map.Entry<String, List<GroupPersonRefDTO>> entry: groupSyncList.entrySet()){
            String imageStoreId = entry.getKey();
            // Each store is handled on its own, so a failed call for one store leaves the other
            // stores unaffected.
            updateGroupPerson(imageStoreId, entry.getValue());
        }
        logger.info("结束图库图片同步:{}", System.currentTimeMillis());
    }

    /**
     * Sends all of one store's image ids in a single request. A failed or null response drops the
     * whole group without updating anything, so those records stay as they are.
     */
    private void updateGroupPerson(String imageStoreId, List<GroupPersonRefDTO> list) {
        CpSearchFaceParam param = new CpSearchFaceParam();
        param.setImageStoreId(imageStoreId);
        // Image ids a and b become the single string "a,b".
        param.setImageIds(String.join(",", Collections3.extractToList(list, "imageId")));
        List<SearchFaceResult> resultList = null;
        // Two or more images use batchSearchFace; a single image uses searchFace.
        if(list.size() > 1){
            LansatecResult<BatchSearchFaceResult> batchSearchFaceResult = cpImageStoreToolService.batchSearchFace(param);
            if(null == batchSearchFaceResult || !batchSearchFaceResult.isSuccess()){
                return;
            }
            resultList = batchSearchFaceResult.getData().getItems();
        }else {
            LansatecResult<SearchFaceResult> searchFaceResult = cpImageStoreToolService.searchFace(param);
            if(null == searchFaceResult || !searchFaceResult.isSuccess()){
                return;
            }
            // The single result is wrapped in a one-item list so the loop below handles both cases
            // the same way.
            resultList = Arrays.asList(searchFaceResult.getData());
        }

        if(null == resultList){
            return;
        }

        ImgStorePersonQueryDto imgStorePersonQuery = null;
        GroupPersonRef groupPersonRef = null;
        for(SearchFaceResult result: resultList){
            // A result's userId is used as the image id for the person lookup, and results without
            // one are skipped.
            if(StringUtils.isEmpty(result.getUserId())){
                logger.warn("图库图片同步失败,imageId为空:[{}]", result.getUserId());
                continue;
            }
            //获取imageStorePerson
            imgStorePersonQuery = new ImgStorePersonQueryDto();
            imgStorePersonQuery.setImageId(result.getUserId());
            List<ImgStorePerson> getsResult = personMapper.gets(imgStorePersonQuery);
            if(CollectionUtils.isEmpty(getsResult)){
                logger.warn("图库图片同步失败,根据imageId:[{}]获取不到人员信息", result.getUserId());
                continue;
            }

            groupPersonRef = new GroupPersonRef();
            groupPersonRef.setImageStoreId(imageStoreId);
            // Every person with this image id contributes their records in this store to the
            // update.
            List<GroupPersonRef> groupPersonRefList = groupPersonRefMapper.selectByCondition(groupPersonRef, Collections3.extractToList(getsResult, "id"));
            if(CollectionUtils.isEmpty(groupPersonRefList)){
                logger.warn("图库图片同步失败,根据imageStoreId:[{}],personId:[{}]获取不到图库人员列表信息", imageStoreId, Collections3.extractToString(getsResult, "id", ","));
                continue;
            }

            // The status starts as waiting and becomes completed only when the result code is 0.
            // Any other code leaves it waiting, with the info text saved as the error message.
            groupPersonRef.setGroupStatus(GroupModelStatusEnum.MODEL_WAIT.getCode());
            if(result.getResult().intValue() == 0){
                groupPersonRef.setGroupStatus(GroupModelStatusEnum.MODEL_COMPLETED.getCode());
            }
            groupPersonRef.setGroupTime(result.getTime());
            groupPersonRef.setErrorMessage(result.getInfo());
            // The quality score needs at least twelve comma-separated values for indexes 10 and 11
            // to exist.
            if(!StringUtils.isEmpty(result.getQualityScore())){
                List<String> qualityScoreList = Arrays.asList(result.getQualityScore().split(","));
                // 下标10为年龄,下标11为性别
                groupPersonRef.setAge(new BigDecimal(qualityScoreList.get(10)).setScale(0, 3).intValue());
                // shortValue drops any fraction, so "1.0" gives gender 1.
                groupPersonRef.setGender(new BigDecimal(qualityScoreList.get(11)).shortValue());
            }

            // One update writes the same status, time, message and, when present, age and gender
            // to every record found for this image.
            groupPersonRefMapper.updateImageDataByIds(groupPersonRef, Collections3.extractToList(groupPersonRefList, "id") );
        }


    }

}
