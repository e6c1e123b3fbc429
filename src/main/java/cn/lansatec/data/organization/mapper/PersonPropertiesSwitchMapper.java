/*
 * MyBatis mapper for the per-business registration-photo optimisation switch, with the business id
 * as the key for reading and deleting it.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.PersonPropertiesSwitch;

import org.apache.ibatis.annotations.Param;

/**
 * 注册照优化开关表 PERSON_PROPERTIES_SWITCH
 */
public interface PersonPropertiesSwitchMapper {

    int insert(PersonPropertiesSwitch record);

    int deleteByBusinessId(@Param("businessId") String businessId);

    PersonPropertiesSwitch selectByBusinessId(@Param("businessId") String businessId);
}
