/*
 * Child row of PersonRegistry that links one registryId to one device code.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员注册配置的缺省注册设备
 */
@Data
public class PersonRegistryDevice {

    private String id;

    private String registryId;

    private String deviceCode;
}
