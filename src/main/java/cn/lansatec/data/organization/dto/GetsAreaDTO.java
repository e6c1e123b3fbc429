/*
 * Area filter by id, enterprise, name, type, deletion flag, and one or several parent ids.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 区域查询条件
 */
@Data
public class GetsAreaDTO {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private List<String> parentIds;

    private String typeId;

    private Short isDel;
}
