package cn.lansatec.stub.portal;

import cn.lansatec.cloud.result.LansatecResult;
import cn.lansatec.component.client.resource.ext.user.param.PortalUserAccountBatchAddParam;
import cn.lansatec.component.client.resource.ext.user.result.PortalUserAccountBatchAddResult;
import cn.lansatec.component.client.resource.ext.user.service.PortalUserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the portal's PortalUserService. It keeps the user accounts in memory, keyed by their
 * login userName, which is unique across the portal: an account without a userName, or whose
 * userName is taken, is not created and is reported in errorInfoList; the others are created.
 */
@Service
public class PortalUserServiceStub implements PortalUserService {

    private static final String BAD_REQUEST = "40000000";

    /** userName -> account */
    private final Map<String, PortalUserAccountBatchAddParam.UserInfo> accounts = new ConcurrentHashMap<>();

    @Override
    public LansatecResult<PortalUserAccountBatchAddResult> batchAdd(PortalUserAccountBatchAddParam param) {
        if (StringUtils.isBlank(param.getBusinessId()) || param.getUserInfos() == null) {
            return LansatecResult.fail(BAD_REQUEST, "businessId and userInfos are required");
        }
        List<PortalUserAccountBatchAddResult.ErrorInfo> errors = new ArrayList<>();
        for (PortalUserAccountBatchAddParam.UserInfo userInfo : param.getUserInfos()) {
            String error = null;
            if (StringUtils.isBlank(userInfo.getUserName())) {
                error = "user name is required";
            } else if (accounts.putIfAbsent(userInfo.getUserName(), userInfo) != null) {
                error = "user name already exists: " + userInfo.getUserName();
            }
            if (error != null) {
                PortalUserAccountBatchAddResult.ErrorInfo errorInfo = new PortalUserAccountBatchAddResult.ErrorInfo();
                errorInfo.setPersonId(userInfo.getPersonId());
                errorInfo.setPersonName(userInfo.getName());
                errorInfo.setErrorMsg(error);
                errors.add(errorInfo);
            }
        }
        PortalUserAccountBatchAddResult result = new PortalUserAccountBatchAddResult();
        result.setErrorInfoList(errors);
        return LansatecResult.success(result);
    }
}
