package cn.lansatec.cloud.session.user;

import lombok.Data;

/**
 * Stand-in for the platform framework's user part of a call: the caller's id and name.
 */
@Data
public class UserContext {

    private String caller;

    private String callerName;
}
