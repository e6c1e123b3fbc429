/*
 * Filters organization to image store bindings by organization, application and image store.
 */
package cn.lansatec.data.organization.dto;

import java.util.List;

import lombok.Data;

/**
 * 组织图库绑定查询条件，orgId 与 orgIds 同时给出时取并集
 */
@Data
public class OrganizationImageStoreQueryDTO {

    private String orgId;

    private List<String> orgIds;

    private String applicationId;

    private String imageStoreId;
}
