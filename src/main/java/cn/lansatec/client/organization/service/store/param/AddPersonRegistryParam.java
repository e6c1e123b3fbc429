/*
 * Holds a person registry configuration to save; PersonRegistryResult returns the same status
 * switches, with the organizations, labels, devices and properties expanded into objects.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 人员注册配置保存参数：organizationIds、labelIds 为逗号分隔的默认组织、标签；
 * 人证注册用 propertyList 关联身份证属性，其他类型用 propertyIdList
 */
@Data
public class AddPersonRegistryParam {

    private String id;

    private Integer type;

    private String businessId;

    private Integer status;

    private Integer codeStatus;

    private Integer deviceStatus;

    private String organizationIds;

    private String labelIds;

    private List<String> propertyIdList;

    private List<BindPropertyParam> propertyList;

    private List<String> deviceCodeList;
}
