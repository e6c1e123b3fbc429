/*
 * One detail row of the extend data, naming its organization and enterprise.
 */
package cn.lansatec.client.organization.param.organization;

import lombok.Data;

/**
 * 单位扩展信息明细，按原样新增，所属机构与企业由调用方给出
 */
@Data
public class EditOrganizationExtendDetailParam {

    private String organizationId;

    private String businessId;
}
