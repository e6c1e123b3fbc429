package cn.lansatec.service.organization.common;

/**
 * 字节工具类
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * 字节数组转大写十六进制字符串
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask widens the signed byte to 0..255, so byte -1 gives "FF", not a
            // sign-extended value. A null array throws NullPointerException at the length read.
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
