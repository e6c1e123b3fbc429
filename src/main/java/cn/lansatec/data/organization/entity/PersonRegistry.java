/*
 * Per-tenant registration settings for one registration type. Its default devices and bound person
 * properties live in PersonRegistryDevice and PersonRegistryProperties rows, which point back here
 * through registryId.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 人员注册配置，每个企业每种注册类型一条。status 1-开启；codeStatus、deviceStatus 为扫码注册、设备注册审核开关；
 * organizationIds、labelIds 为逗号分隔的注册默认组织、标签
 */
@Data
public class PersonRegistry {

    private String id;

    private String businessId;

    private Integer type;

    private Integer status;

    private Integer codeStatus;

    private Integer deviceStatus;

    /**
     * Holds comma-separated ids in one column, so callers split and join them themselves, just as
     * they do for labelIds.
     */
    private String organizationIds;

    private String labelIds;

    private Long createTime;

    private String createUserId;

    private Long lastUpdateTime;

    private String lastUpdateUserId;
}
