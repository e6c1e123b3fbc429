/*
 * Label filter by id, enterprise, name, code and deletion flag.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 标签查询条件，名称、编码精确匹配
 */
@Data
public class GetsLabelDTO {

    private String id;

    private String businessId;

    private String name;

    private String code;

    private Short isDel;
}
