/*
 * Encodes bytes as standard Base64 text without line breaks, using java.util.Base64's basic
 * encoder.
 */
package cn.lansatec.service.organization.common;

import java.util.Base64;

/**
 * 图片工具类
 */
public final class ImageUtil {

    private ImageUtil() {
    }

    /**
     * 图片字节转Base64
     */
    public static String encodeByte2Base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
