/*
 * Selects a registration setup by enterprise and registration type.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 人员注册配置查询条件
 */
@Data
public class PersonRegistryDTO {

    private String businessId;

    private Integer type;
}
