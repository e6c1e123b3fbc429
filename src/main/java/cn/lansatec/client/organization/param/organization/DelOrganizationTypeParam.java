/*
 * Batch delete request listing organization type ids, with no enterprise field.
 */
package cn.lansatec.client.organization.param.organization;

import java.util.List;

import lombok.Data;

/**
 * 删除机构类型参数
 */
@Data
public class DelOrganizationTypeParam {

    private List<String> ids;
}
