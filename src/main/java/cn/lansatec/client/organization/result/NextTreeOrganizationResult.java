/*
 * Flat child node for one level of the organization tree. It is like TreeOrganizationResult but
 * has no editable flag, level or children list.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 机构下一级节点
 */
@Data
public class NextTreeOrganizationResult {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private String type;

    private Integer hasLowerLevel;

    private Integer personCount;
}
