/*
 * Read form of one organization-to-image-store link, with the same fields as
 * BaseOrgImageStoreParam.
 */
package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 组织与图库关联
 */
@Data
public class OrgImageStoreResult {

    private String orgId;

    private String imageStoreId;

    private String applicationId;
}
