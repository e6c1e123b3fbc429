package cn.lansatec.component.client.resource.ext.enterprise.result;

import lombok.Data;

/**
 * Stand-in for the portal's enterprise list item: id, name and ext3, the enterprise type ("0" admin).
 */
@Data
public class EnterpriseInfoResult {

    private String id;

    private String name;

    private String ext3;
}
