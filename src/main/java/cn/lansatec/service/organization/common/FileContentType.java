/*
 * Leading-byte signatures in uppercase hex, the same form ByteUtil.bytesToHexString produces, for
 * comparison with a file's first bytes.
 */
package cn.lansatec.service.organization.common;

/**
 * 文件内容类型，以文件头的十六进制表示
 */
public enum FileContentType {

    JPEG("FFD8FF"),

    PNG("89504E47");

    private final String type;

    FileContentType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
