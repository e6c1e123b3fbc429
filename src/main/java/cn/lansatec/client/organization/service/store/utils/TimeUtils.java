/*
 * Formats the current local date-time with a pattern held by an enum constant.
 */
package cn.lansatec.client.organization.service.store.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 时间格式化
 */
public class TimeUtils {

    private TimeUtils() {
    }

    public enum FormatterEnums {

        /** 按天的目录名，如 20261217 */
        FORMAT("yyyyMMdd");

        private final DateTimeFormatter formatter;

        FormatterEnums(String pattern) {
            // The formatter is built once per constant and reused; DateTimeFormatter is immutable
            // and thread-safe.
            this.formatter = DateTimeFormatter.ofPattern(pattern);
        }
    }

    /** 当前时间按给定格式 */
    public static String getCurrentTime(FormatterEnums format) {
        return LocalDateTime.now().format(format.formatter);
    }
}
