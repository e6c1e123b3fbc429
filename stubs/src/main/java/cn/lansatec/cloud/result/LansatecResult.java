package cn.lansatec.cloud.result;

import lombok.Data;

/**
 * Stand-in for the platform framework's call result: success flag, code, message and data.
 * Success carries the code "00000000".
 */
@Data
public class LansatecResult<T> {

    public static final String SUCCESS_CODE = "00000000";

    private boolean success;

    private String code;

    private String message;

    private T data;

    public static <T> LansatecResult<T> success(T data) {
        LansatecResult<T> result = new LansatecResult<>();
        result.setSuccess(true);
        result.setCode(SUCCESS_CODE);
        result.setData(data);
        return result;
    }

    public static <T> LansatecResult<T> fail(String code, String message) {
        LansatecResult<T> result = new LansatecResult<>();
        result.setSuccess(false);
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
