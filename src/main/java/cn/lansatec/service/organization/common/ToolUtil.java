/*
 * Stateless helpers for random digit strings, UUIDs without hyphens, stream de-duplication by key
 * and client IP lookup. The shared SecureRandom is thread-safe, so randomNum may be called
 * concurrently.
 */
package cn.lansatec.service.organization.common;

import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

/**
 * 通用工具类
 */
public final class ToolUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ToolUtil() {
    }

    /**
     * 指定位数的随机数字串
     */
    public static String randomNum(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is drawn independently from 0 to 9, so leading zeros occur: length 4 may
            // give "0371". Length 0 gives "".
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * 不带连字符的 UUID
     */
    public static String generateUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 按 key 去重的过滤条件，保留首次出现的元素
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        // The seen set belongs to the returned predicate, so build a new one per stream. add
        // returns false for a repeated key, which filters that element out.
        return t -> seen.add(keyExtractor.apply(t));
    }

    /**
     * 客户端 IP：经代理时取 X-Forwarded-For 的第一个地址，否则取连接的远端地址
     */
    public static String getClientIp(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded != null && !forwarded.trim().isEmpty()) {
            // Example: a header of "client, proxy1" yields "client". A blank header falls back to
            // the socket's remote address.
            return forwarded.split(",")[0].trim();
        }
        return request.getRemoteAddr();
    }
}
