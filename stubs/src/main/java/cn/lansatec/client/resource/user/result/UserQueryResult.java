package cn.lansatec.client.resource.user.result;

import lombok.Data;

/**
 * Stand-in for the resource service's (and portal's) user: id, name and the id of its login account.
 */
@Data
public class UserQueryResult {

    private String id;

    private String name;

    private String loginId;
}
