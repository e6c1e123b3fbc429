package cn.lansatec.cloud.context;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform framework's holder of the current thread's session.
 */
@Component
public class LansatecSessionContextHolder {

    private static final ThreadLocal<LansatecSessionObject> SESSION = new ThreadLocal<>();

    public LansatecSessionObject getSession() {
        return SESSION.get();
    }

    public void putSession(LansatecSessionObject session) {
        SESSION.set(session);
    }

    public void clear() {
        SESSION.remove();
    }
}
