/*
 * Element of OrganizationExtendResult.detail, tied to the same organizationId and businessId.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 单位扩展信息明细
 */
@Data
public class OrganizationExtendDetailResult {

    private String id;

    private String organizationId;

    private String businessId;
}
