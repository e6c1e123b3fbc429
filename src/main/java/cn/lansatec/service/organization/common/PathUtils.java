/*
 * Joins path parts with the platform separator via Paths.get: joinPaths("a", "b") gives a/b on
 * Unix and a\b on Windows.
 */
package cn.lansatec.service.organization.common;

import java.nio.file.Paths;

/**
 * 路径工具类
 */
public final class PathUtils {

    private PathUtils(){}

    /**
     * 按系统分隔符拼接路径
     */
    public static String joinPaths(String first, String... more) {
        return Paths.get(first, more).toString();
    }
}
