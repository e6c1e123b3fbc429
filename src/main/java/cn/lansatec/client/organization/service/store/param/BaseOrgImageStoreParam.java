/*
 * Identifies one organization-to-image-store link; OrgImageStoreResult returns the same three
 * fields.
 */
package cn.lansatec.client.organization.service.store.param;

import lombok.Data;

/**
 * 组织与图库关联参数，applicationId 为该关联所属应用
 */
@Data
public class BaseOrgImageStoreParam {

    private String orgId;

    private String imageStoreId;

    private String applicationId;
}
