package cn.lansatec.cloud.context;

import cn.lansatec.cloud.session.company.CompanyContext;
import cn.lansatec.cloud.session.user.UserContext;

import java.util.Date;

import lombok.Data;

/**
 * Stand-in for the platform framework's call context, handed to every service method.
 */
@Data
public class LansatecCallContext {

    private CompanyContext company = new CompanyContext();

    private UserContext user = new UserContext();

    private String serviceCode;

    private String applicationId;

    private Date callTime;
}
