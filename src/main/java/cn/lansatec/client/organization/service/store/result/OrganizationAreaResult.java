/*
 * Lists two sets of area ids for one organization; OrganizationResult holds the same pair as
 * officeArea and passableArea.
 */
package cn.lansatec.client.organization.service.store.result;

import java.util.List;

import lombok.Data;

/**
 * 机构关联的办公区域与可通行区域 id
 */
@Data
public class OrganizationAreaResult {

    private String organizationId;

    private String businessId;

    private List<String> officeArea;

    private List<String> passableArea;
}
