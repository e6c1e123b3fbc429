/*
 * Carries the list of user ids to look up.
 */
package cn.lansatec.client.organization.service.store.param;

import java.util.List;

import lombok.Data;

/**
 * 门户用户查询参数
 */
@Data
public class PortalUserQueryParam {

    private List<String> userIds;
}
