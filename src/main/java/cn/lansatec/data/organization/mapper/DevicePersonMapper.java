/*
 * MyBatis mapper for the device-person table, addressed by the device and person pair rather than
 * by a row id.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.DevicePerson;

import java.util.List;

/**
 * 设备人员表 DEVICE_PERSON
 */
public interface DevicePersonMapper {

    /** 按 record 中非空的设备、人员查询 */
    List<DevicePerson> query(DevicePerson record);

    int insertSelective(DevicePerson record);

    /** 按设备、人员更新非空的类型及最后更新时间 */
    int updateSelective(DevicePerson record);
}
