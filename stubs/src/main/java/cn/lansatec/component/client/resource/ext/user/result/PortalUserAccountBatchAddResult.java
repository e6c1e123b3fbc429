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
     * Why an account was not created.
     */
    @Data
    public static class ErrorInfo {

        private String errorMsg;
    }
}
