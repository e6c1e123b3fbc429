/*
 * Organization filter where id, parent id and type id each have a single and a list form,
 * alongside enterprise, name and deletion flag.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 组织查询条件，name 为精确匹配（listDetail 中为 LIKE 模式）
 */
@Data
public class GetsOrganizationDTO {

    private String id;

    private List<String> ids;

    private String businessId;

    private String name;

    private String parentId;

    private List<String> parentIds;

    private String typeId;

    private List<String> typeIds;

    private Short isDel;
}
