/*
 * Lookup for a person registry configuration; besides type and business, it can narrow the search
 * by device code, bound property code or audit id.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 人员注册配置查询参数，type 为注册类型，businessId 为空时取当前企业
 */
@Data
public class QueryPersonRegistryParam {

    private Integer type;

    private String businessId;

    private String deviceCode;

    private String bindPropertyCode;

    private String personAuditId;
}
