package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.DevicePersonSyncLogDTO;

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
}
