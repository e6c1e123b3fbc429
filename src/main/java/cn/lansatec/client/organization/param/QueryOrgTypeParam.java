/*
 * Filter for organization types by id, enterprise and name.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 查询机构类型参数
 */
@Data
public class QueryOrgTypeParam {

    private String id;

    private String businessId;

    private String name;
}
