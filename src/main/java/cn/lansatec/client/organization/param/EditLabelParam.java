/*
 * Renames one label, identified by its id within a business.
 */
package cn.lansatec.client.organization.param;

import lombok.Data;

/**
 * 编辑标签参数
 */
@Data
public class EditLabelParam {

    private String id;

    private String businessId;

    private String name;
}
