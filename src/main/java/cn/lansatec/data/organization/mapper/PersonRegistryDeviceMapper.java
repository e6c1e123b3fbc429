/*
 * MyBatis mapper for the default devices of a person registration configuration. Select and delete
 * share one filter: the registry id plus an optional device code list.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.PersonRegistryDevice;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员注册配置缺省注册设备表 PERSON_REGISTRY_DEVICE
 */
public interface PersonRegistryDeviceMapper {

    /**
     * Rows are bound as "list" for the mapped batch SQL to iterate.
     */
    int batchInsert(@Param("list") List<PersonRegistryDevice> list);

    /** 注册配置下的设备，deviceCodes 非空时只取这些设备 */
    List<PersonRegistryDevice> select(@Param("registryId") String registryId, @Param("deviceCodes") List<String> deviceCodes);

    /** 删除注册配置下的设备，deviceCodes 非空时只删这些设备 */
    int delete(@Param("registryId") String registryId, @Param("deviceCodes") List<String> deviceCodes);
}
