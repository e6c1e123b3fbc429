/*
 * Carries the shared state of one batch person import: the unzipped upload folder, its Excel
 * files, the batch record, running counters and name-keyed lookup tables for properties,
 * organisations, labels and zones. The counters and timers are AtomicLong and the cache-property
 * set is concurrent, so several workers can update them at once. The lookup maps are plain
 * HashMaps, filled by the list-taking setters. setNameCodeMap(List) reads the batch's business id,
 * so setBatchImport must be called before it.
 */
package cn.lansatec.service.organization.schedule;

import cn.lansatec.client.organization.common.constant.ImageStoreConstants;
import cn.lansatec.client.organization.result.ZoneResult;
import cn.lansatec.data.organization.entity.BatchImport;
import cn.lansatec.data.organization.entity.ImgStorePersonProperties;
import cn.lansatec.data.organization.entity.Label;
import cn.lansatec.data.organization.entity.Organization;
import cn.hutool.core.collection.ConcurrentHashSet;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

/**
 * 批量导入上下文
 */
public class BatchImportContext {

    /**
     * 批量导入的文件，解压后的目录对象
     */
    private File unzipFolder;
    /**
     * 总量
     */
    private long totalCount;
    /**
     * excel文件列表
     */
    private List<File> excelFiles;
    /**
     * 上传批次
     */
    private BatchImport batchImport;
    /**
     * 成功条目数
     */
    private AtomicLong successCount ;
    /**
     * 失败条目数
     */
    private AtomicLong failCount ;
    /**
     * IMAGE 拷贝时间
     */
    private AtomicLong imageCopyTime = new AtomicLong(0);
    /**
     * 数据库插入时间
     */
    private AtomicLong insertTime = new AtomicLong(0);
    /**
     * key: name , value :property
     */
    private Map<String, ImgStorePersonProperties> nameCodeMap = new HashMap<>();
    /**
     * key ： list 索引   value ： code
     */
    private Map<Integer,String> nameIndexMap = new HashMap<>();
    /**
     * 机构名称和机构对象的MAP
     */
    private Map<String,Organization> orgNameMap = new HashMap<>();
    /**
     * 标签名称和标签对象的MAP
     */
    private Map<String,Label> labelNameMap = new HashMap<>();
    /**
     * 需要保存到缓存中的人员属性
     */
    private Set<String> cacheProperties = new ConcurrentHashSet<>();
    /**
     * 系统ID字段名称
     */
    private String systemIdFiledName;
    /**
     * key: 父区域名称%区域名称, value: 区域对象
     */
    private Map<String,ZoneResult> zoneMap = new HashMap<>();

    /**
     * Counters start at zero here; the two timing counters are already initialised where they are
     * declared.
     */
    public BatchImportContext() {
        this.successCount = new AtomicLong(0);
        this.failCount = new AtomicLong(0);
    }

    public File getUnzipFolder() {
        return unzipFolder;
    }

    public void setUnzipFolder(File unzipFolder) {
        this.unzipFolder = unzipFolder;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<File> getExcelFiles() {
        return excelFiles;
    }

    public void setExcelFiles(List<File> excelFiles) {
        this.excelFiles = excelFiles;
    }

    public BatchImport getBatchImport() {
        return batchImport;
    }

    public void setBatchImport(BatchImport batchImport) {
        this.batchImport = batchImport;
    }

    public AtomicLong getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(AtomicLong successCount) {
        this.successCount = successCount;
    }

    public AtomicLong getFailCount() {
        return failCount;
    }

    public void setFailCount(AtomicLong failCount) {
        this.failCount = failCount;
    }

    public AtomicLong getImageCopyTime() {
        return imageCopyTime;
    }

    public void setImageCopyTime(AtomicLong imageCopyTime) {
        this.imageCopyTime = imageCopyTime;
    }

    public AtomicLong getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(AtomicLong insertTime) {
        this.insertTime = insertTime;
    }

    public Map<String, ImgStorePersonProperties> getNameCodeMap() {
        return nameCodeMap;
    }

    public void setNameCodeMap(Map<String, ImgStorePersonProperties> nameCodeMap) {
        this.nameCodeMap = nameCodeMap;
    }

    /**
     * Replaces the map, keyed by display name, so a later property with the same name overwrites
     * an earlier one. If several properties have hasSysAccount equal to 1, the last one's code
     * becomes systemIdFiledName. A virtual "sysAccountId" field is then added under its own
     * display name, replacing any real property with that name.
     */
    public void setNameCodeMap(List<ImgStorePersonProperties> personProperties) {
        Map<String, ImgStorePersonProperties> nameCodeMap = new HashMap<>();
        for (ImgStorePersonProperties imgStorePersonProperties : personProperties) {
            nameCodeMap.put(imgStorePersonProperties.getName(), imgStorePersonProperties);
            // The null check comes first because comparing a null Integer with 1 would throw
            // during unboxing.
            if(null != imgStorePersonProperties.getHasSysAccount() && 1==imgStorePersonProperties.getHasSysAccount()){
                setSystemIdFiledName(imgStorePersonProperties.getCode());
            }
        }
        //增加虚拟字段
        ImgStorePersonProperties imgStorePersonProperties = new ImgStorePersonProperties();
        // Throws NullPointerException if setBatchImport has not been called yet.
        imgStorePersonProperties.setBusinessId(getBatchImport().getBusinessId());
        imgStorePersonProperties.setCode("sysAccountId");
        imgStorePersonProperties.setName("同步创建账号系统ID");
        imgStorePersonProperties.setHasRequired(ImageStoreConstants.AGREE);
        imgStorePersonProperties.setType((short) 1);
        nameCodeMap.put("同步创建账号系统ID", imgStorePersonProperties);
        this.nameCodeMap = nameCodeMap;
    }

    public Map<Integer, String> getNameIndexMap() {
        return nameIndexMap;
    }

    public void setNameIndexMap(Map<Integer, String> nameIndexMap) {
        this.nameIndexMap = nameIndexMap;
    }

    /**
     * Adds to the existing map rather than replacing it; organisations with the same name
     * overwrite each other, and a null or empty list changes nothing.
     */
    public void setOrgMap(List<Organization> organizationList){
        if(CollectionUtils.isEmpty(organizationList)){
            return;
        }
        for (Organization organization : organizationList) {
            orgNameMap.put(organization.getName(),organization);
        }
    }

    public Map<String, Organization> getOrgNameMap() {
        return orgNameMap;
    }

    /**
     * Same merge rule as setOrgMap: a later label with a duplicate name wins, and a null or empty
     * list is ignored.
     */
    public void setLabelMap(List<Label> labelList){
        if(CollectionUtils.isEmpty(labelList)){
            return ;
        }
        for (Label label : labelList) {
            labelNameMap.put(label.getName(),label);
        }
    }

    public Map<String, Label> getLabelNameMap() {
        return labelNameMap;
    }

    public Set<String> getCacheProperties() {
        return cacheProperties;
    }

    public void setCacheProperties(Set<String> cacheProperties) {
        this.cacheProperties = cacheProperties;
    }

    public String getSystemIdFiledName() {
        return systemIdFiledName;
    }

    public void setSystemIdFiledName(String systemIdFiledName) {
        this.systemIdFiledName = systemIdFiledName;
    }

    /**
     * Key example: a root zone "A" is stored as "%A", and a zone "B" whose parentId is A's id is
     * stored as "A%B". Each non-null parent id must belong to a zone in this same list, since the
     * parent's name is taken from the first match. Each zone scans the whole list once.
     */
    public void setZoneMap(List<ZoneResult> zoneResultList){
        if(CollectionUtils.isEmpty(zoneResultList)){
            return ;
        }
        for (ZoneResult zoneResult : zoneResultList) {
            // Root zones keep an empty parent name, so their keys start with "%".
            String pName = "";
            if(null != zoneResult.getParentId()){
                List<ZoneResult> tempZoneList = zoneResultList.stream().filter(zone -> zone.getId().equals(zoneResult.getParentId())).collect(Collectors.toList());
                pName = tempZoneList.get(0).getName();
            }
            zoneMap.put(pName + "%" + zoneResult.getName(), zoneResult);
        }
    }

    public Map<String, ZoneResult> getZoneMap() {
        return zoneMap;
    }
}
