/*
 * MyBatis mapper for the per-device record of image-store bind and unbind changes. Rows are
 * addressed by the pair of device and image store rather than by a primary key, so select and
 * update both key on that pair. findNotifyList and findImageStoreIds read back the pending unbinds
 * and the stores per change type.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.DeviceImageStore;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 设备图库变更记录表 DEVICE_IMAGE_STORE
 */
public interface DeviceImageStoreMapper {

    /** 设备、图库对应的记录（只按 deviceId、imageStoreId 查） */
    List<DeviceImageStore> select(DeviceImageStore record);

    int insertSelective(DeviceImageStore record);

    /** 按设备、图库更新：拉取完成时间总是写入（可置空），其他字段非空才写 */
    int update(DeviceImageStore record);

    /** 尚未通知设备、最后更新早于 record.lastUpdateTime 的解绑记录 */
    List<DeviceImageStore> findNotifyList(DeviceImageStore record);

    /** 设备某种变更类型（1-绑定 2-解绑）记录的图库 id */
    List<String> findImageStoreIds(@Param("deviceId") String deviceId, @Param("type") Short type);
}
