package cn.lansatec.cloud.context;

import cn.lansatec.cloud.session.company.CompanyContext;
import cn.lansatec.cloud.session.user.UserContext;

import lombok.Data;

/**
 * Stand-in for the platform framework's session of one request. It is built from
 * {userId, companyId, userName, companyName}.
 */
@Data
public class LansatecSessionObject {

    private UserContext user = new UserContext();

    private CompanyContext company = new CompanyContext();

    public LansatecSessionObject(String[] values) {
        user.setCaller(values[0]);
        company.setCompanyId(values[1]);
        user.setCallerName(values[2]);
        company.setCompanyName(values[3]);
    }
}
