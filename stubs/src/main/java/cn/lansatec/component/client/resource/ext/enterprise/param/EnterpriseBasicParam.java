package cn.lansatec.component.client.resource.ext.enterprise.param;

import lombok.Data;

/**
 * Stand-in for the portal's enterprise key: the enterprise id.
 */
@Data
public class EnterpriseBasicParam {

    private String id;
}
