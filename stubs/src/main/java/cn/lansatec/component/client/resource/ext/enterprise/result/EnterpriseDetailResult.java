package cn.lansatec.component.client.resource.ext.enterprise.result;

import lombok.Data;

/**
 * Stand-in for the portal's enterprise detail: id, name and ext3, the enterprise type ("0" admin).
 */
@Data
public class EnterpriseDetailResult {

    private String id;

    private String corpName;

    private String ext3;
}
