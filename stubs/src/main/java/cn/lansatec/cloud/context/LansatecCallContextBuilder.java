package cn.lansatec.cloud.context;

import cn.lansatec.cloud.utils.BeanCopyUtils;
import cn.lansatec.cloud.session.company.CompanyContext;
import cn.lansatec.cloud.session.user.UserContext;

/**
 * Stand-in for the platform framework's builder that turns the current session into a call context.
 */
public final class LansatecCallContextBuilder {

    private LansatecCallContextBuilder() {
    }

    public static LansatecCallContext buildContext(LansatecSessionContextHolder holder) {
        LansatecCallContext context = new LansatecCallContext();
        LansatecSessionObject session = holder.getSession();
        if (session != null) {
            context.setCompany(BeanCopyUtils.copyProperties(session.getCompany(), CompanyContext.class));
            context.setUser(BeanCopyUtils.copyProperties(session.getUser(), UserContext.class));
        }
        return context;
    }
}
