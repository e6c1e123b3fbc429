/*
 * Deletes one label, identified by its id and business id.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 删除标签参数
 */
@Data
public class DelLabelParam {

    private String id;

    private String businessId;
}
