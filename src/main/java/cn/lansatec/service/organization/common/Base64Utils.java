/*
 * Decodes a Base64 string into bytes with DatatypeConverter; the private constructor keeps this
 * static helper from being instantiated.
 */
package cn.lansatec.service.organization.common;

import javax.xml.bind.DatatypeConverter;

public class Base64Utils {

    private Base64Utils() {
    }

    /**
     * 将Base64字符串转为Byte[]
     * @param base64
     * @return
     */
    public static byte[] getBytes(String base64) {
        byte[] bytes = DatatypeConverter.parseBase64Binary(base64);
        return bytes;
    }

}
