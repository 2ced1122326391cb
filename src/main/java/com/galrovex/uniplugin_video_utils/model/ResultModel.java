/*
 * An immutable answer that the page receives as code, message and data. The factories take their
 * codes from VideoCompressEnum, so success is 0 and error is -1 with no data.
 */
package com.galrovex.uniplugin_video_utils.model;

/**
 * 回调给页面的结果：code、message 与 data
 */
public class ResultModel<T> {
    private final int code;
    private final String message;
    private final T data;

    public ResultModel(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ResultModel<T> success(String message, T data) {
        return new ResultModel<>(VideoCompressEnum.SUCCESS.getCode(), message, data);
    }

    /**
     * Typed as ResultModel<String> so that the null data fits; an answer that needs other data and
     * the error code has to use the constructor.
     */
    public static ResultModel<String> error(String message) {
        return new ResultModel<>(VideoCompressEnum.ERROR.getCode(), message, null);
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
