package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.dto.DevicePersonSyncLogQueryDTO;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;
import cn.lansatec.data.organization.vo.DevicePersonSyncLogVO;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 设备人员同步记录表 DEVICE_PERSON_SYNC_LOG
 */
public interface DevicePersonSyncLogMapper {

    /** 更新某图库人员关联的同步记录状态 */
    int updateStatusByGroupPersonRef(DevicePersonSyncLogDTO dto);

    /** 只更新这些图库人员关联的同步记录的最后更新时间 */
    int updateLastTimeByGroupPersonRef(DevicePersonSyncLogDTO dto);

    /** 更新某图库下这些人员的同步记录状态及删除标记 */
    int updateStatusByCondition(DevicePersonSyncLogDTO dto);

    /** 按图库人员关联 id 写入 record 中非空的状态、结果码、结果信息、更新说明及最后更新时间 */
    int updateByGroupRefIds(@Param("record") DevicePersonSyncLog record, @Param("groupPersonRefIds") Set<String> groupPersonRefIds);

    /** 按 dto 中非空的设备、图库、人员查询 */
    List<DevicePersonSyncLog> query(DevicePersonSyncLogDTO dto);

    int insertSelective(DevicePersonSyncLog record);

    /** 按 id 写入 record 中非空的状态、结果码、结果信息、更新说明、删除标记、图片 id、拉取时间，count 加一 */
    int updateStatusAndCountInc(DevicePersonSyncLog record);

    /** 按 id 写入状态、count、结果码、结果信息、更新说明及最近上报时间 */
    int updateStatusAndCount(DevicePersonSyncLog record);

    /** 按 id 写入状态、结果码、结果信息、更新说明及非空的最近上报时间，count 减一 */
    int updateStatusAndCountDec(DevicePersonSyncLog record);

    /** 未作废、状态为已拉取或同步失败、最近拉取早于 dto.lastReportTime 的记录 */
    List<DevicePersonSyncLog> queryException(DevicePersonSyncLogDTO dto);

    /** 重置设备、图库、人员的同步记录：未拉取，count 0，清空结果码和结果信息 */
    int resetSyncLog(DevicePersonSyncLog record);

    /** 同 resetSyncLog，对象为设备在 dto.imageStoreIds 中的全部记录 */
    int resetSyncLogByIds(DevicePersonSyncLogDTO dto);

    /** 删除最后更新早于 lastUpdateTime 的记录 */
    int deleteByTime(@Param("lastUpdateTime") Long lastUpdateTime);

    /** 各设备未作废且状态在 statuses 中的记录数（deviceId、count） */
    List<DevicePersonSyncLogVO> deviceSyncCount(@Param("deviceIds") List<String> deviceIds, @Param("statuses") List<Integer> statuses);

    /** 设备在各图库中未作废且状态在 statuses 中的记录数（imageStoreId、count） */
    List<DevicePersonSyncLogVO> imageStoreSyncCount(@Param("deviceId") String deviceId, @Param("imageStoreIds") List<String> imageStoreIds,
            @Param("statuses") List<Integer> statuses);

    /** 设备同步记录，带人员姓名、比对照及图库人员关联状态 */
    List<DevicePersonSyncLogVO> syncLogList(DevicePersonSyncLogQueryDTO queryDTO);

    /** dto.personIds 中在设备的 dto.imageStoreIds 里有未作废同步记录的人员 */
    List<String> findPersonIds(DevicePersonSyncLogDTO dto);

    /** 更新 dto.imageStoreIds 中 dto.personIds 的图库人员关联（GROUP_PERSON_REF）的最后更新时间 */
    int updateLastTimeOfGroupPerson(DevicePersonSyncLogDTO dto);

    /** 设备、图库（及 dto.personIds）的同步记录写入删除标记、状态及非空的最后更新时间 */
    int updateIsDel(DevicePersonSyncLogDTO dto);
}
