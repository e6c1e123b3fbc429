/*
 * MyBatis mapper for person registration configurations. It queries by business and optional type,
 * and inserts or updates a single configuration.
 */
package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.dto.PersonRegistryDTO;
import cn.lansatec.data.organization.entity.PersonRegistry;

import java.util.List;

/**
 * 人员注册配置表 PERSON_REGISTRY
 */
public interface PersonRegistryMapper {

    /** 按企业、注册类型（非空时）查询，按创建时间升序 */
    List<PersonRegistry> selectByCondition(PersonRegistryDTO query);

    int insertSelective(PersonRegistry record);

    int updateByPrimaryKeySelective(PersonRegistry record);
}
