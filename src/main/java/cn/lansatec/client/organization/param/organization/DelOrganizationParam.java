/*
 * Batch delete request listing organization ids within one enterprise.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 删除机构参数
 */
@Data
public class DelOrganizationParam {

    private String businessId;

    private List<String> ids;
}
