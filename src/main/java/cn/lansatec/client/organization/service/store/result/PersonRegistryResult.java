/*
 * Read form of AddPersonRegistryParam: the same status switches, with the default organizations,
 * labels, devices and properties returned as objects instead of ids.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 人员注册配置：status 注册开关，codeStatus 扫码注册审核，deviceStatus 设备注册审核；
 * 含默认组织、默认标签、注册设备和注册属性
 */
@Data
public class PersonRegistryResult {

    private String id;

    private Integer type;

    private Integer status;

    private Integer codeStatus;

    private Integer deviceStatus;

    private List<OrganizationResult> organizationList;

    private List<LabelResult> labelList;

    private List<DeviceResult> deviceList;

    private List<PersonPropertiesResult> propertyList;
}
