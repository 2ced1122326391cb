/*
 * Launches the media picker activity for a uni-app JS call and reports the outcome through that
 * call's callback. Only one request can be pending at a time, and this is tracked in static state
 * shared by every module instance. chooseMedia checks the callback, the busy state, the options
 * and the hosting Activity. It then calls MediaExports.scheduleStartupCleanup, records a new
 * Request and starts MediaPickerActivity with the request id as an extra. findRequest looks a
 * request up by that id, and complete clears it and invokes the callback. Every reply has the
 * code/message/tempFiles shape built by result.
 */
package com.galrovex.uniplugin_media_picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SyMediaPickerModule extends UniModule {
    static final String REQUEST_ID = "sy_media_picker_request_id";
    private static final String TAG = "SyMediaPicker";
    private static final long MAX_SAFE_JS_INTEGER = 9007199254740991L;

    /**
     * Static, so there is at most one pending picker request in the process, whichever module
     * instance opened it. chooseMedia sets it, and only complete clears it.
     */
    private static Request activeRequest;
    /**
     * This is incremented before use, so the first id is 1. Because every request gets a fresh id,
     * findRequest rejects an id left over from an earlier request.
     */
    private static int nextRequestId;

    @UniJSMethod(uiThread = true)
    public void chooseMedia(Object options, UniJSCallback callback) {
        if (callback == null) return;
        if (activeRequest != null) {
            callback.invoke(error("BUSY", "相册选择器已打开"));
            return;
        }

        final int maxCount;
        try {
            maxCount = maxCount(options);
        } catch (IllegalArgumentException error) {
            callback.invoke(error("INVALID_OPTIONS", error.getMessage()));
            return;
        }

        final Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        // The picker is started from this context, so it must be a live Activity. A context that
        // is not an Activity, or one that is finishing or destroyed, is rejected before any state
        // changes.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
            callback.invoke(error("PRESENTATION_UNAVAILABLE", "当前页面无法打开相册"));
            return;
        }

        MediaExports.scheduleStartupCleanup(context.getApplicationContext());

        // activeRequest is set before startActivity so that the request can be found by id as soon
        // as the activity runs. If the launch throws, complete clears the request and reports the
        // failure.
        final Request request = new Request(++nextRequestId, maxCount, callback);
        activeRequest = request;
        try {
            context.startActivity(new Intent(context, MediaPickerActivity.class)
                    .putExtra(REQUEST_ID, request.id));
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not open media picker", error);
            complete(request, error("PRESENTATION_UNAVAILABLE", "当前页面无法打开相册"));
        }
    }

    /**
     * Returns 9 when options is null or has no maxCount key. Otherwise only whole numbers from 1
     * to 2^53-1 are accepted. For example, 3.0 gives 3; 2.5, 0, NaN and the string "3" throw; 1e10
     * is clamped to Integer.MAX_VALUE (2147483647).
     */
    static int maxCount(Object options) {
        if (options == null) return 9;
        if (!(options instanceof Map)) {
            throw new IllegalArgumentException("options 必须为对象");
        }

        Map<?, ?> values = (Map<?, ?>) options;
        if (!values.containsKey("maxCount")) return 9;
        Object value = values.get("maxCount");
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (number >= 1
                    && number <= MAX_SAFE_JS_INTEGER
                    && number == Math.floor(number)) {
                return (int) Math.min(number, Integer.MAX_VALUE);
            }
        }
        throw new IllegalArgumentException("maxCount 必须为正整数");
    }

    static Request findRequest(int id) {
        return activeRequest != null && activeRequest.id == id
                ? activeRequest
                : null;
    }

    /**
     * Invokes the callback at most once per request, because a request that is no longer active is
     * ignored. A null result is reported as code 0, message "cancel", with an empty file list.
     */
    static void complete(Request request, JSONObject result) {
        if (request == null || activeRequest != request) return;

        activeRequest = null;
        request.callback.invoke(result == null
                ? result(0, "cancel", Collections.emptyList())
                : result);
    }

    /**
     * Errors use code -1 and add an errorCode string to the common code/message/tempFiles shape.
     */
    static JSONObject error(String code, String message) {
        JSONObject result = result(-1, message, Collections.emptyList());
        result.put("errorCode", code);
        return result;
    }

    static JSONObject result(int code, String message, List<JSONObject> files) {
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        result.put("tempFiles", files);
        return result;
    }

    static final class Request {
        final int id;
        final int maxCount;
        final UniJSCallback callback;

        Request(int id, int maxCount, UniJSCallback callback) {
            this.id = id;
            this.maxCount = maxCount;
            this.callback = callback;
        }
    }
}
