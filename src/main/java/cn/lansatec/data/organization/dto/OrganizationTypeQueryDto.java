/*
 * Organization type filter with list forms for ids and codes, plus enterprise, name, single code,
 * status and default flag.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 机构类型查询条件
 */
@Data
public class OrganizationTypeQueryDto {

    private List<String> ids;

    private String businessId;

    private String name;

    private String code;

    private List<String> codes;

    private Integer status;

    private Integer hasDefault;
}
