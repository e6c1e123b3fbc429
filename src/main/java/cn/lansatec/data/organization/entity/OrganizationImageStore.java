/*
 * Plain three-id join row with Lombok accessors and no audit fields.
 */
package cn.lansatec.data.organization.entity;

import lombok.Data;

/**
 * 组织、应用与图库的绑定，三者共同为主键
 */
@Data
public class OrganizationImageStore {

    private String orgId;

    private String applicationId;

    private String imageStoreId;
}
