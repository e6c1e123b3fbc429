/*
 * Gives Feign fallback classes a logger named after the concrete subclass, plus localized message
 * lookup through the injected MessageSource.
 */
package cn.lansatec.service.organization.service.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public abstract class AbstractFallback {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MessageSource messageSource;

    /**
     * Resolves the code with no arguments for the current thread's locale, and returns defaultMsg
     * when no message exists for it.
     */
    public String getMessage(String code, String defaultMsg) {
        return messageSource.getMessage(code,null, defaultMsg, LocaleContextHolder.getLocale());
    }

    public String getMessage(String code) {
        return getMessage(code, "");
    }
}
