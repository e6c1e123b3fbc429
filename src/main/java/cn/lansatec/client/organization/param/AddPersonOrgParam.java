/*
 * Adds the listed person ids to one organization within a business.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 机构添加人员参数
 */
@Data
public class AddPersonOrgParam {

    private String businessId;

    private String organizationId;

    private List<String> personIds;
}
