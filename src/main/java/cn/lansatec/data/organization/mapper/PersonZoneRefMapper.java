/*
 * MyBatis mapper for links between persons and zones. PersonZoneRefExample criteria select or
 * delete matching rows, and rows are inserted singly.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.PersonZoneRef;
import cn.lansatec.data.organization.entity.PersonZoneRefExample;

import java.util.List;

/**
 * 人员区域关联表 PERSON_ZONE_REF
 */
public interface PersonZoneRefMapper {

    int insertSelective(PersonZoneRef record);

    List<PersonZoneRef> selectByExample(PersonZoneRefExample example);

    int deleteByExample(PersonZoneRefExample example);
}
