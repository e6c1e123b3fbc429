/*
 * Filter for organizations by a single id or a list of ids, enterprise, name, parent and type,
 * with scope flags.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 查询机构参数；byLoginUser 为 true 时只查登录用户所在机构及其下级，hasCascade=1 查询父节点下所有子孙节点，
 * retainParent=1 结果包含父节点
 */
@Data
public class QueryOrganizationParam {

    private String id;

    private List<String> ids;

    private String businessId;

    private String name;

    private String parentId;

    private String typeId;

    /**
     * A Boolean object, so it can be null as well as true or false.
     */
    private Boolean byLoginUser;

    private Integer hasCascade;

    private Integer retainParent;
}
