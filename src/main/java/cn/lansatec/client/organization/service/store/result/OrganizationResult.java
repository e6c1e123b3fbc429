package cn.lansatec.client.organization.service.store.result;

import lombok.Data;

/**
 * 组织信息
 */
@Data
public class OrganizationResult {

    private String id;

    private String name;
}
