/*
 * Asks for the child areas of one parent within a business.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 区域树查询参数，父节点为空时查询根节点
 */
@Data
public class NextTreeAreaParam {

    private String businessId;

    private String parentId;
}
