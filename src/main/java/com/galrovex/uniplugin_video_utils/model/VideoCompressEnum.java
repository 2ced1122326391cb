/*
 * Integer codes the page sees for each kind of answer; the tests match progress answers by 2 and
 * log lines by 3.
 */
package com.galrovex.uniplugin_video_utils.model;

/**
 * 回调结果的 code
 */
public enum VideoCompressEnum {
    SUCCESS(0),
    ERROR(-1),
    CANCEL(1),
    PROGRESS(2),
    LOG(3);

    private final int code;

    VideoCompressEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
