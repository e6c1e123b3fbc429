/*
 * Flat child node for one level of the area tree. It is like TreeAreaResult but has no level or
 * children list.
 */
package cn.lansatec.client.organization.result;

import lombok.Data;

/**
 * 区域下一级节点
 */
@Data
public class NextTreeAreaResult {

    private String id;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    private String type;

    private Integer hasLowerLevel;

    private Integer unitCount;
}
