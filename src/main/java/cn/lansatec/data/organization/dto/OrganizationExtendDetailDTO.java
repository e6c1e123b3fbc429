/*
 * Identifies one extension row by id, organization and enterprise.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 单位扩展信息明细
 */
@Data
public class OrganizationExtendDetailDTO {

    private String id;

    private String organizationId;

    private String businessId;
}
