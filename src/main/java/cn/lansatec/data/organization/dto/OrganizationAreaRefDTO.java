/*
 * One link row between an organization and an area, scoped to an enterprise, with its kind and
 * creation time.
 */
package cn.lansatec.data.organization.dto;

import lombok.Data;

/**
 * 组织与区域的关联，refType 0-办公区域 1-可通行区域
 */
@Data
public class OrganizationAreaRefDTO {

    private String id;

    private String orgId;

    private String areaId;

    private Integer refType;

    private String businessId;

    private Long createTime;
}
