/*
 * An immutable answer to the page with its own SUCCESS 0 and ERROR -1 constants, kept apart from
 * the video plug-in's model. The no-argument factories set the message to "success" or "error" and
 * never carry data.
 */
package com.galrovex.uniplugin_wwk;

/**
 * Answer to the page: code 0 is success, as WeCom reports it.
 */
public class ResultModel<T> {
    public static final int SUCCESS = 0;
    public static final int ERROR = -1;

    private final int code;
    private final String message;
    private final T data;

    public ResultModel(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static ResultModel<Object> success() {
        return new ResultModel<>(SUCCESS, "success", null);
    }

    /**
     * Delegates to the one-argument form, so the default message is set in one place only.
     */
    public static ResultModel<Object> error() {
        return error("error");
    }

    public static ResultModel<Object> error(String message) {
        return new ResultModel<>(ERROR, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
