/*
 * MyBatis mapper for person records, where deletion is logical via delete. The uniqueness lookups
 * skip removed persons, while getByImageId includes them. getByUniqueCondition and
 * SyncAccountCheck match username, phone, email or employee number, and updateSync writes only the
 * account-related fields. Custom property values sit in the columns ext1 to ext40 and are cleared
 * per tenant by removePropertyByBusinessIdAndCode.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.ImgStorePersonBatchUpdateDto;
import cn.lansatec.data.organization.dto.ImgStorePersonDeleteDto;
import cn.lansatec.data.organization.dto.ImgStorePersonQueryDto;
import cn.lansatec.data.organization.entity.ImgStorePerson;
import cn.lansatec.data.organization.entity.PersonAccountCheckResult;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员表 IMG_STORE_PERSON
 */
public interface ImgStorePersonMapper {

    /**
     * Filtered person list. count and getsByIsElevator take the same query DTO, giving the total
     * and an elevator-filtered variant.
     */
    List<ImgStorePerson> gets(ImgStorePersonQueryDto query);

    /** 持有这些图片的人员（id、图片 id），不区分是否删除 */
    List<ImgStorePerson> getByImageId(ImgStorePersonQueryDto query);

    ImgStorePerson selectByPrimaryKey(String id);

    /** 人员的有效期，每人一行 */
    List<ImgStorePerson> selectExpiryDateByIds(@Param("ids") List<String> ids);

    /** 按 id 批量更新人员的最后修改时间 */
    int updateBatchByIds(ImgStorePersonBatchUpdateDto record);

    /** gets 条件下的人数 */
    int count(ImgStorePersonQueryDto query);

    /** gets 条件下，再按是否设置了默认楼层筛选（isElevator） */
    List<ImgStorePerson> getsByIsElevator(ImgStorePersonQueryDto query);

    /** 企业下未删除、用户名/手机号/邮箱/工号与任一给定值相同的人员，未给任何值时无结果 */
    List<ImgStorePerson> getByUniqueCondition(ImgStorePersonQueryDto query);

    /** 未删除、用户名/手机号/邮箱/工号与任一给定值相同的人员（可按企业、id 限定）及其开通账号情况 */
    List<PersonAccountCheckResult> SyncAccountCheck(ImgStorePersonQueryDto query);

    /** 按 record 的非空字段查询 */
    List<ImgStorePerson> query(ImgStorePerson record);

    int insert(ImgStorePerson record);

    int insertSelective(ImgStorePerson record);

    /**
     * Inserts the whole list in one call and returns the affected row count.
     */
    int insertBatch(@Param("list") List<ImgStorePerson> list);

    /** 更新全部字段，空值也写入 */
    int updateByPrimaryKey(ImgStorePerson record);

    /** 只更新非空字段 */
    int updateByPrimaryKeySelective(ImgStorePerson record);

    /** 账号同步：只更新姓名、用户名、手机号、邮箱、工号、系统账号中的非空字段及修改人、修改时间 */
    int updateSync(ImgStorePerson record);

    /** 按 id 逻辑删除 */
    int delete(ImgStorePersonDeleteDto record);

    /** 清空企业下人员某个自定义属性（ext1~ext40）的值 */
    int removePropertyByBusinessIdAndCode(@Param("businessId") String businessId, @Param("code") String code);
}
