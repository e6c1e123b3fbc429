package cn.lansatec.cloud.utils;

import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the platform framework's date and id helper.
 */
public final class LansatecDateUtils {

    private LansatecDateUtils() {
    }

    /** A random UUID without dashes. */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static Date getCurrentDate() {
        return new Date();
    }
}
