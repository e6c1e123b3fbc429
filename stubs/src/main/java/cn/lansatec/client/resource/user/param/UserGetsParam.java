package cn.lansatec.client.resource.user.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the resource service's user query: the users with these ids.
 */
@Data
public class UserGetsParam {

    private List<String> ids;
}
