/*
 * A mutable bean that carries the outcome of one finished compression back to the page inside a
 * result's data. Each field keeps its Java default (null or 0) until a setter fills it, so an
 * unset size reads the same as a zero-byte file.
 */
package com.galrovex.uniplugin_video_utils.model;

/**
 * 压缩结束时回调的数据
 */
public class CompressResultModel {
    /**
     * The module test expects COMPLETED here after a successful compress.
     */
    private String state;
    /**
     * The tests expect 0 after a completed compress, a non-zero value after a failed one, and 255
     * after a cancel.
     */
    private int returnCode;
    private String compressPath;
    /**
     * Byte length of the output file; the test compares it with the file's own length.
     */
    private long fileSize;
    private String elapsedStr;
    private String failMessage;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getElapsedStr() {
        return elapsedStr;
    }

    public void setElapsedStr(String elapsedStr) {
        this.elapsedStr = elapsedStr;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String failMessage) {
        this.failMessage = failMessage;
    }
}
