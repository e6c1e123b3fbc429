package cn.lansatec.data.organization.mapper;

import cn.lansatec.data.organization.entity.PersonRegistryProperties;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 人员注册配置属性关联表 PERSON_REGISTRY_PROPERTIES
 */
public interface PersonRegistryPropertiesMapper {

    /** 空列表时不写入 */
    int batchInsert(@Param("list") List<PersonRegistryProperties> list);

    /** 注册配置下的关联，personPropertyIds 非空时只取这些属性 */
    List<PersonRegistryProperties> select(@Param("registryId") String registryId, @Param("personPropertyIds") List<String> personPropertyIds);

    /** 删除注册配置下的关联，personPropertyIds 非空时只删这些属性 */
    int delete(@Param("registryId") String registryId, @Param("personPropertyIds") List<String> personPropertyIds);
}
