/*
 * Looks up zones within one enterprise by a list of ids.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 查询区域列表参数
 */
@Data
public class QueryZoneForm {

    private String businessId;

    private List<String> ids;
}
