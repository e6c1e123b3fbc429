/*
 * Lowercase image file extensions. JPEG and JPG are two spellings kept as separate constants.
 */
package cn.lansatec.service.organization.common;

/**
 * 文件类型（扩展名）
 */
public enum FileType {

    JPEG("jpeg"),

    JPG("jpg"),

    PNG("png");

    private final String type;

    FileType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
