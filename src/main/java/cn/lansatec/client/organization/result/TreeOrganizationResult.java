/*
 * Recursive organization tree node whose children list holds nodes of the same type. Each node
 * also carries a person count, an editable flag and an Integer level.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;

/**
 * 机构树节点，editable 0-不可编辑 1-可编辑
 */
@Data
public class TreeOrganizationResult {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private String type;

    private Integer hasLowerLevel;

    private Integer editable;

    private Integer personCount;

    private Integer level;

    private List<TreeOrganizationResult> children;
}
