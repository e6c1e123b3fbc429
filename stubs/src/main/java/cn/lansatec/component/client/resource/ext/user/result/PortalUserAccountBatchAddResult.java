package cn.lansatec.component.client.resource.ext.user.result;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the portal's batch account creation result: one error per account not created.
 */
@Data
public class PortalUserAccountBatchAddResult {

    private List<ErrorInfo> errorInfoList;

    /**
     * Which person's account was not created, and why.
     */
    @Data
    public static class ErrorInfo {

        private String personId;

        private String personName;

        private String errorMsg;
    }
}
