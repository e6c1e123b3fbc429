/*
 * Child row of PersonRegistry that pairs a registryId with the id of one ImgStorePersonProperties
 * definition.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员注册配置与人员属性的关联；bindPropertyCode 为人证注册时该属性对应的证件属性
 */
@Data
public class PersonRegistryProperties {

    private String id;

    private String registryId;

    private String personPropertyId;

    private String bindPropertyCode;
}
