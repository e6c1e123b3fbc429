/*
 * Checked exception carrying a business error code with its message; getCode returns the code
 * given at construction.
 */
package cn.lansatec.client.organization.common.exception;

/**
 * 人像库业务异常：错误码及其提示信息
 */
public class ImageStoreException extends Exception {

    private final String code;

    public ImageStoreException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
