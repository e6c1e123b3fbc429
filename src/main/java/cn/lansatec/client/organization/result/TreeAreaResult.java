/*
 * Recursive area tree node whose children list holds nodes of the same type, so walking the tree
 * means descending through children.
 */
package cn.lansatec.client.organization.result;

import java.util.List;

import lombok.Data;

/**
 * 区域树节点
 */
@Data
public class TreeAreaResult {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private String type;

    private Integer hasLowerLevel;

    private Integer unitCount;

    private Integer level;

    private List<TreeAreaResult> children;
}
