package cn.lansatec.intelligent.davinci.common.exception;

/**
 * Stand-in for the file storage's business exception: an error code and its message.
 */
public class DavinciServiceException extends RuntimeException {

    private final String code;

    public DavinciServiceException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
