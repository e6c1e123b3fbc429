package cn.lansatec.cloud.exception;

/**
 * Stand-in for the platform framework's business exception: an error code and its message.
 */
public class ServiceException extends RuntimeException {

    private final String code;

    public ServiceException(String code, String message) {
        super(message);
        this.code = code;
    }

    /** An exception with a message and no code. */
    public ServiceException(String message) {
        super(message);
        this.code = null;
    }

    public ServiceException(Throwable cause) {
        super(cause);
        this.code = null;
    }

    public String getCode() {
        return code;
    }
}
