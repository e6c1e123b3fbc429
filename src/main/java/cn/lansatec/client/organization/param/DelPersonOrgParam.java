/*
 * Removes the listed person ids from one organization; it mirrors AddPersonOrgParam field for
 * field.
 */
package cn.lansatec.client.organization.param;

import java.util.List;

import lombok.Data;

/**
 * 机构移除人员参数
 */
@Data
public class DelPersonOrgParam {

    private String businessId;

    private String organizationId;

    private List<String> personIds;
}
