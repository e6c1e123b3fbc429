/*
 * Area type filter that accepts either one id or a list of ids, plus enterprise, name, status and
 * default flag.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 区域类型查询条件
 */
@Data
public class AreaTypeQueryDTO {

    private String id;

    private List<String> ids;

    private String businessId;

    private String name;

    private Integer status;

    private Integer hasDefault;
}
