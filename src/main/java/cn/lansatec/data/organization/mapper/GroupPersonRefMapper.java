/*
 * MyBatis mapper for image-store membership rows. A row leaves a store logically when its status
 * is set to -1, and deleteByTime later purges such rows once they are older than a cutoff. Devices
 * pull members incrementally with a cursor of lastUpdateTime plus id (query,
 * queryGroupPersonList), so a change only reaches devices if it moves lastUpdateTime forward past
 * their cursor. The ByPrimaryKey update pair differs in null handling: the plain one overwrites
 * fields with nulls, while the Selective one skips them.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.DelGroupPersonDTO;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.GroupPersonPageParamDTO;
import cn.lansatec.data.organization.dto.GroupPersonPageResultDTO;
import cn.lansatec.data.organization.dto.GroupPersonRefDTO;
import cn.lansatec.data.organization.dto.ImageStoreCountDTO;
import cn.lansatec.data.organization.dto.QueryGroupPersonDTO;
import cn.lansatec.data.organization.entity.GroupPersonRef;
import cn.lansatec.data.organization.vo.DevicePersonSyncLogVO;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 图库人员关联表 GROUP_PERSON_REF
 */
public interface GroupPersonRefMapper {

    /**
     * Inserts every element of list in one call and returns the affected row count.
     */
    int batchInsert(@Param("list") List<GroupPersonRef> list);

    /** 更新全部字段，空值也写入 */
    int updateByPrimaryKey(GroupPersonRef record);

    /** 只更新非空字段 */
    int updateByPrimaryKeySelective(GroupPersonRef record);

    /** 按图库、人员逻辑删除，状态置为 -1 */
    int logicDeleteByParam(DelGroupPersonDTO param);

    /** 按图库、人员逻辑删除，状态置为 -1 并清空有效期 */
    int logicDeleteExpireNullByParam(DelGroupPersonDTO param);

    /** 按 record 的非空字段及人员 id 查询，不区分是否删除 */
    List<GroupPersonRef> selectByCondition(@Param("record") GroupPersonRef record, @Param("personIds") List<String> personIds);

    /** 写入入库结果：入库状态、入库时间、结果信息、性别、年龄 */
    int updateImageDataByIds(@Param("record") GroupPersonRef record, @Param("ids") List<String> ids);

    /** 按 id 更新 record 中非空的状态、删除标记、有效期校验状态及更新信息 */
    int updateStatusByIds(@Param("record") GroupPersonRef record, @Param("ids") Collection<String> ids);

    /** 删除标记为 isDel、入库状态在 groupStatuses 中的关联（每次至多 1000 条），带人员的图片 id 和比对照 */
    List<GroupPersonRefDTO> queryHandleFaceException(@Param("isDel") Short isDel, @Param("groupStatuses") List<Short> groupStatuses);

    /** 按非空条件查询；lastUpdateTime 非空时只取设备游标（lastUpdateTime、sequenceId）之后的关联 */
    List<GroupPersonRef> query(QueryGroupPersonDTO query);

    /** 未删除、待入库且最后更新早于 syncTime 的关联，带人员的图片 id */
    List<GroupPersonRefDTO> waitSyncList(@Param("syncTime") Long syncTime);

    /** 各图库下未删除的关联数 */
    List<ImageStoreCountDTO> getCountByImageStoreIds(@Param("imageStoreIds") List<String> imageStoreIds);

    /** 开始或结束时间在 [startTime, endTime] 内、且该时间的校验状态为给定值的关联 */
    List<GroupPersonRef> queryByExpiryDateStatus(QueryGroupPersonDTO query);

    /**
     * Returns null when no row has this id, as MyBatis does for single-object selects with no
     * result.
     */
    GroupPersonRef selectByPrimaryKey(String id);

    int insert(GroupPersonRef record);

    /** 按图库（record.imageStoreId）及人员 id 写入入库状态、入库时间、结果信息 */
    int updateImageData(@Param("record") GroupPersonRef record, @Param("personIds") List<String> personIds);

    /** 图库下未移出（status 不为 -1）且人员未删除的关联，带人员信息；排序由调用方指定（别名 pr 为关联表） */
    List<GroupPersonPageResultDTO> personPage(GroupPersonPageParamDTO query);

    /** 同 personPage，只含设置了默认楼层（派梯）的人员 */
    List<GroupPersonPageResultDTO> personPageByIsElevatorOne(GroupPersonPageParamDTO query);

    /** 同 personPage，只含未设置默认楼层的人员 */
    List<GroupPersonPageResultDTO> personPageByIsElevatorTwo(GroupPersonPageParamDTO query);

    /** 删除已移出图库（status -1）且最后更新早于 lastUpdateTime 的关联 */
    int deleteByTime(@Param("lastUpdateTime") Long lastUpdateTime);

    /** 这些图库中未删除且状态在 statuses 中的关联数 */
    int imageStoreCount(@Param("imageStoreIds") List<String> imageStoreIds, @Param("statuses") List<Integer> statuses);

    /** 更新图库中这些人员关联的最后更新时间 */
    int updateLastUpdateTimeByPersonIds(@Param("imageStoreId") String imageStoreId, @Param("personIds") List<String> personIds,
            @Param("lastUpdateTime") Long lastUpdateTime);

    /** 设备增量拉取：图库中游标之后的关联，按最后更新时间、人员 id 排序，至多 pageSize 条，带人员的图片 id 和比对照 */
    List<GroupPersonRefDTO> queryGroupPersonList(QueryGroupPersonDTO query);

    /** dto.personIds 所在图库（未删除的关联） */
    List<DevicePersonSyncLogVO> personGroupRelations(DevicePersonSyncLogDTO dto);
}
