/*
 * Tree query keyed by enterprise and parent node.
 */
package cn.lansatec.client.organization.param.organization;

import lombok.Data;

/**
 * 机构树查询参数，父节点为空时查询根节点
 */
@Data
public class NextTreeOrganizationParam {

    private String businessId;

    private String parentId;
}
