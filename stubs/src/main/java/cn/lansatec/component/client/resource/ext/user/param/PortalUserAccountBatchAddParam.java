package cn.lansatec.component.client.resource.ext.user.param;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the portal's batch creation of user accounts in one business.
 */
@Data
public class PortalUserAccountBatchAddParam {

    private String businessId;

    private List<UserInfo> userInfos;

    /**
     * One account to create: its login userName, the person it belongs to and the user's details;
     * corpAdmin and userLevel are the portal's codes.
     */
    @Data
    public static class UserInfo {

        private String personId;

        private String systemId;

        private String name;

        private String userName;

        private String email;

        private String phone;

        private String personCode;

        private Short corpAdmin;

        private Short userLevel;
    }
}
