package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;
import cn.lansatec.data.organization.entity.DevicePersonSyncLog;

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
}
