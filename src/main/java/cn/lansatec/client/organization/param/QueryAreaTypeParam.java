/*
 * Filter for area types by id, enterprise and name; all three are nullable strings.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 查询区域类型参数
 */
@Data
public class QueryAreaTypeParam {

    private String id;

    private String businessId;

    private String name;
}
