/*
 * Exposes ffmpeg-kit video operations to uni-app JS: compressing, cancelling a compression,
 * extracting a frame to an image, reading stream properties with FFprobe, and deleting the
 * module's cache folders. Compression holds per-instance state that its async callbacks,
 * cancelCompress and destroy all share: isCompress, the running fFmpegSession and the log-throttle
 * timestamp. A call to compressVideo builds an ffmpeg argument list and starts it asynchronously.
 * Logs and progress percentages are then streamed through keep-alive callbacks, and a final
 * success, cancel or error result goes to the main callback. Only one compression runs per module
 * instance.
 */
package com.galrovex.uniplugin_video_utils;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.StreamInformation;
import com.galrovex.uniplugin_video_utils.model.CompressResultModel;
import com.galrovex.uniplugin_video_utils.model.ResultModel;
import com.galrovex.uniplugin_video_utils.model.VideoCompressEnum;
import com.galrovex.uniplugin_video_utils.utils.VideoUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class VideoUtilsModule extends UniDestroyableModule {
    /**
     * 日志标签
     */
    public final static String TAG = "VideoCompress";
    /**
     * 缓存子目录名
     */
    public final static String CACHE_SUBDIR = "video_thumbs";

    /**
     * Guards compressVideo so a second compression is refused while one runs. It is set before
     * launch and cleared by the completion handler, cancelCompress or destroy.
     */
    private boolean isCompress = false;

    /**
     * Time of the last log forwarded to JS. Zero means no log has been sent yet, so the next log
     * goes out immediately.
     */
    private long lastLogInvokeTimestamp = 0;

    /**
     * The session currently compressing, or null. cancelCompress compares its id with the caller's
     * sessionId, and the completion handler compares it with its own session to decide whether to
     * reset shared state.
     */
    private FFmpegSession fFmpegSession;


    /**
     * 使用 ffmpeg 压缩视频
     */
    @UniJSMethod(uiThread = false)
    public void compressVideo(JSONObject jsonOptions, UniJSCallback callback, UniJSCallback keepAliveCallback, UniJSCallback progressCallback) {
        if (callback == null) return;
        if (isCompress) {
            callback.invoke(ResultModel.error("another video is compressing"));
            return;
        }

        boolean isDebug = jsonOptions.getBooleanValue("debug");
        String filePath = jsonOptions.getString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            callback.invoke(ResultModel.error("filePath cannot empty"));
            return;
        }
        String preset = jsonOptions.getString("preset");
        if (TextUtils.isEmpty(preset)) preset = "ultrafast";
        String vcodec = jsonOptions.getString("vcodec");
        if (TextUtils.isEmpty(vcodec)) vcodec = "libx264";
        float crf = jsonOptions.getFloatValue("crf");
        // Zero, negatives and values above 50 all fall back to 28. The value is later truncated to
        // an int, so 23.7 is passed as "23".
        if (crf < 0 || crf > 50 || crf == 0) crf = 28;
        boolean removeAudio = jsonOptions.getBooleanValue("removeAudio");
        float fps = jsonOptions.getFloatValue("fps");
        // A value of zero or less becomes 24. Fractions are truncated when formatted, so 29.97
        // becomes "-r 29".
        if (fps <= 0) fps = 24;
        boolean faststart = jsonOptions.getBooleanValue("faststart");
        int bitrateK = jsonOptions.getIntValue("bitrateK");
        String acodec = jsonOptions.getString("acodec");
        if (TextUtils.isEmpty(acodec)) acodec = "copy";
        int targetWidth = jsonOptions.getIntValue("targetWidth");
        int targetHeight = jsonOptions.getIntValue("targetHeight");
        // 输出文件路径（若未提供则生成一个）
        String outputPath = jsonOptions.getString("outputPath");
        if (TextUtils.isEmpty(outputPath)) {
            outputPath = VideoUtils.generateOutputPath(this.mUniSDKInstance);
        }

        // Start time used to compute the whole-second elapsed string in the completion handler.
        long srcTsMs = System.currentTimeMillis();

        // 构建 ffmpeg 命令
        List<String> args = new ArrayList<>();
        args.add("-y");
        args.add("-i");
        args.add(filePath);

        // 预设（速度与质量折中），crf 仅对 H.264/HEVC 有效
        args.add("-preset");
        args.add(preset);

        // 视频编码
        args.add("-c:v");
        args.add(vcodec);

        args.add("-r");
        args.add(String.valueOf((int) fps));

        // crf 控制（数值越大体积越小，H.264 默认 23，HEVC 默认 28）
        args.add("-crf");
        args.add(String.valueOf((int) crf));

        // 音频处理（copy 最快，不做重编码）
        if (removeAudio) {
            args.add("-an");
        } else {
            args.add("-c:a");
            args.add(acodec);
        }

        if (bitrateK > 0) {
            args.add("-b:v");
            args.add(bitrateK + "k");
        }

        // 分辨率缩放（若指定）
        if (targetWidth > 0 && targetHeight > 0) {
            args.add("-vf");
            // With only one dimension given, -2 tells ffmpeg to derive the other dimension from
            // the aspect ratio and round it to an even number. For example, targetWidth 720 gives
            // "scale=720:-2".
            args.add("scale=" + targetWidth + ":" + targetHeight);
        } else if (targetWidth > 0) {
            args.add("-vf");
            args.add("scale=" + targetWidth + ":-2");
        } else if (targetHeight > 0) {
            args.add("-vf");
            args.add("scale=-2:" + targetHeight);
        }

        // faststart（仅 H.264/HEVC 有效）
        if (faststart && ("libx264".equalsIgnoreCase(vcodec) || "libx265".equalsIgnoreCase(vcodec))) {
            args.add("-movflags");
            args.add("+faststart");
        }

        // 输出文件
        args.add(outputPath);

        // The joined string is only logged. Execution uses the argument array, so a path
        // containing spaces still reaches ffmpeg as a single argument.
        String cmd = String.join(" ", args);
        Log.d(TAG, String.format("压缩命令：%s", cmd));

        // Set before the async launch so a concurrent call sees the module as busy even before
        // ffmpeg starts.
        this.isCompress = true;
        final String finalOutputPath = outputPath;

        // Read synchronously before launch and captured by the statistics callback. A value of 0
        // or less leaves every reported percent at 0.
        long duration = VideoUtils.getAccurateDurationMs(filePath);
        // 启用日志重定向以便实时日志
        FFmpegKitConfig.enableRedirection();

        // Three callbacks run on ffmpeg-kit threads: the completion handler, the log handler and
        // the statistics handler. They read and write the fields above without locking.
        fFmpegSession = FFmpegKit.executeWithArgumentsAsync(args.toArray(new String[0]), s -> {
            if (progressCallback != null) {
                // Any progressCallback receives 100 before the final result is delivered, whatever
                // the outcome.
                progressCallback.invokeAndKeepAlive(new ResultModel<>(VideoCompressEnum.PROGRESS.getCode(), "progress", 100));
            }

            // 完成回调
            ReturnCode rc = s.getReturnCode();
            String state = s.getState() != null ? s.getState().toString() : "UNKNOWN";
            int returnCode = rc != null ? rc.getValue() : -1;
            Log.d(TAG, String.format("FFmpeg process exited with state %s and rc %s.%s。", state, returnCode, s.getFailStackTrace()));
            // 已取消的会话由取消方重置状态，不清掉其后新任务的状态
            boolean resetState = fFmpegSession == s || rc == null || !rc.isValueCancel();
            if (resetState) this.isCompress = false;

            long compressedSize = 0L;
            try {
                // File.length returns 0 for a missing file, so a failed run reports a size of 0
                // rather than throwing.
                compressedSize = new File(finalOutputPath).length();
            } catch (Exception ignored) {
            }

            long tsMs = System.currentTimeMillis();
            // Integer division, so 2500 ms is reported as "2s".
            String elapsedStr = ((tsMs - srcTsMs) / 1000) + "s";

            CompressResultModel compressResultModel = new CompressResultModel();
            compressResultModel.setState(state);
            compressResultModel.setReturnCode(returnCode);
            compressResultModel.setCompressPath(finalOutputPath);
            compressResultModel.setFileSize(compressedSize);
            compressResultModel.setElapsedStr(elapsedStr);
            compressResultModel.setFailMessage(s.getFailStackTrace());

            // A null return code counts as an error, as does any value other than success or
            // cancel.
            if (rc != null && rc.isValueSuccess()) {
                callback.invoke(new ResultModel<>(VideoCompressEnum.SUCCESS.getCode(), "success", compressResultModel));
            } else if (rc != null && rc.isValueCancel()) {
                callback.invoke(new ResultModel<>(VideoCompressEnum.CANCEL.getCode(), "cancel", compressResultModel));
            } else {
                callback.invoke(new ResultModel<>(VideoCompressEnum.ERROR.getCode(), "error", compressResultModel));
            }
            if (resetState) {
                fFmpegSession = null;
                lastLogInvokeTimestamp = 0;
            }

        }, log -> {
            // 日志回调
            Log.d(TAG, String.format("压缩日志%s", log.getMessage()));
            if (isDebug && keepAliveCallback != null) {
                long currentTimeMillis = System.currentTimeMillis();
                // Forwards at most one log every 2000 ms, and only in debug mode. Logs that arrive
                // within that window are dropped, not queued.
                if (lastLogInvokeTimestamp == 0 || (currentTimeMillis - lastLogInvokeTimestamp) >= 2000) {
                    lastLogInvokeTimestamp = currentTimeMillis;
                    keepAliveCallback.invokeAndKeepAlive(new ResultModel<>(VideoCompressEnum.LOG.getCode(), "log", log.getMessage()));
                }
            }
        }, stat -> {
            // 进度/统计回调
            double timeMs = stat.getTime();
            int percent = 0;
            if (duration > 0L) {
                // Converts ffmpeg's processed time into a percentage clamped to 0..100. For
                // example, 5000 ms out of a 20000 ms duration gives 25.
                percent = (int) Math.min(100, Math.max(0, (timeMs * 100) / duration));
            }

            // Progress goes to progressCallback when it is given. Only when it is absent does
            // progress fall back to the keep-alive log callback.
            if (keepAliveCallback != null && progressCallback == null) {
                keepAliveCallback.invokeAndKeepAlive(new ResultModel<>(VideoCompressEnum.PROGRESS.getCode(), "progress", percent));
            } else if (progressCallback != null) {
                progressCallback.invokeAndKeepAlive(new ResultModel<>(VideoCompressEnum.PROGRESS.getCode(), "progress", percent));
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void cancelCompress(JSONObject jsonOptions, UniJSCallback callback) {
        String sessionId = jsonOptions.getString("sessionId");
        if (TextUtils.isEmpty(sessionId)) {
            if (callback != null) callback.invoke(ResultModel.error("the sessionId cannot empty"));
            return;
        }
        if (fFmpegSession == null) {
            if (callback != null)
                callback.invoke(ResultModel.error("current has not compress task"));
            return;
        }
        try {
            // The session id must parse as a long and equal the running session's id. Otherwise
            // nothing is cancelled and an error is returned.
            long sessionIdValue = Long.parseLong(sessionId);
            if (sessionIdValue != fFmpegSession.getSessionId()) {
                if (callback != null)
                    callback.invoke(ResultModel.error("sessionId not match current compress task"));
                return;
            }
        } catch (NumberFormatException error) {
            if (callback != null)
                callback.invoke(ResultModel.error("the sessionId is not a number"));
            return;
        }
        // State is reset immediately rather than when the cancelled session's completion arrives.
        // A new compressVideo call can therefore start at once, which is why the completion
        // handler checks resetState.
        fFmpegSession.cancel();
        this.isCompress = false;
        this.fFmpegSession = null;
        this.lastLogInvokeTimestamp = 0;
        if (callback != null)
            callback.invoke(new ResultModel<>(VideoCompressEnum.CANCEL.getCode(), "cancel", null));
    }

    /**
     * 获取视频指定时间的帧图片
     */
    @UniJSMethod(uiThread = false)
    public void getVideoFirstFrame(JSONObject jsonOptions, UniJSCallback callback) {
        String filePath = jsonOptions.getString("filePath");
        // getLong returns null when the key is missing, and the frame time then defaults to 0.
        Long timeMs = jsonOptions.getLong("timeMs");
        String filename = jsonOptions.getString("filename");

        if (TextUtils.isEmpty(filePath)) {
            if (callback != null) callback.invoke(ResultModel.error("video path cannot empty"));
            return;
        }

        if (timeMs == null) timeMs = 0L;
        // Without a filename, the current millisecond timestamp names the image.
        if (TextUtils.isEmpty(filename)) filename = String.valueOf(System.currentTimeMillis());
        int targetWidth = jsonOptions.getIntValue("targetWidth");
        int targetHeight = jsonOptions.getIntValue("targetHeight");
        // 解析输出图片路径
        String outputPath = jsonOptions.getString("outputPath");
        // The resolved path is captured by the async callback and returned to JS on success.
        String finalOutput = VideoUtils.resolveImageOutputPath(this.mUniSDKInstance, outputPath, filename);
        // 构建 ffmpeg 命令，提取第 timeMs 时的帧
        String cmd = VideoUtils.buildFFmpegFirstFrameCommand(filePath, timeMs, targetWidth, targetHeight, finalOutput);

        // 启用日志重定向以便实时日志
        FFmpegKitConfig.enableRedirection();
        // Only the success case returns the image path; any other or missing return code reports a
        // plain "error".
        FFmpegKit.executeAsync(cmd, (FFmpegSession session) -> {
            ReturnCode code = session.getReturnCode();
            if (code != null && code.isValueSuccess()) {
                if (callback != null)
                    callback.invoke(ResultModel.success("success", finalOutput));
            } else {
                if (callback != null)
                    callback.invoke(ResultModel.error("error"));
            }
        });
    }

    /**
     * 视频信息获取
     */
    @UniJSMethod(uiThread = false)
    public void getVideoInfo(JSONObject jsonOptions, UniJSCallback success, UniJSCallback callback) {
        // Nothing is reported without the success callback. Errors go to both callbacks, but a
        // successful result goes only to success.
        if (success == null) return;
        String src = jsonOptions.getString("src");
        if (TextUtils.isEmpty(src)) {
            ResultModel<String> resultModel = ResultModel.error("src cannot empty");
            success.invoke(resultModel);
            if (callback != null) callback.invoke(resultModel);
            return;
        }

        // Runs the probe synchronously on the calling thread, which is not the UI thread because
        // uiThread is false.
        FFprobeSession session = FFprobeKit.getMediaInformation(src);
        // 通过 session 获取媒体信息
        MediaInformation mediaInformation = session.getMediaInformation();
        if (mediaInformation == null) {
            ResultModel<String> resultModel = ResultModel.error("getMediaInformation returned null");
            success.invoke(resultModel);
            if (callback != null) callback.invoke(resultModel);
            return;
        }

        JSONObject result = new JSONObject();
        List<StreamInformation> streams = mediaInformation.getStreams();
        if (streams == null || streams.isEmpty()) {
            ResultModel<String> resultModel = ResultModel.error("getMediaInformation returned null");
            success.invoke(resultModel);
            if (callback != null) callback.invoke(resultModel);
            return;
        }

        for (int i = 0; i < streams.size(); i++) {
            StreamInformation streamInfo = streams.get(i);
            org.json.JSONObject allProps = streamInfo.getAllProperties();
            // 第一个视频流的属性优先，其他流只补充缺少的字段
            boolean overwrite = "video".equals(allProps.optString("codec_type")) && !"video".equals(result.getString("codec_type"));
            Iterator<String> keys = allProps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!overwrite && result.containsKey(key)) continue;
                try {
                    result.put(key, allProps.get(key));
                } catch (JSONException error) {
                    Log.d(TAG, String.format("视频信息获取失败：%s", error.getMessage()));
                }
            }
        }
        success.invoke(ResultModel.success("success", result));
    }

    @UniJSMethod(uiThread = false)
    public void clearCachedVideoThumbs() {
        // The thumbnail cache is the CACHE_SUBDIR folder under the "_doc" location that the SDK
        // resolves for images. The video cache uses the same folder name under the location
        // resolved for video.
        Uri uri = this.mUniSDKInstance.rewriteUri(Uri.parse("_doc"), "image");
        File targetDir = new File(uri.getPath(), CACHE_SUBDIR);
        if (targetDir.exists()) {
            VideoUtils.deleteRecursively(targetDir);
        }
        // Deleting thumbnails also deletes the compression output cache.
        clearCachedVideoCompress();
    }

    public void clearCachedVideoCompress() {
        // 获取目录
        Uri uri = this.mUniSDKInstance.rewriteUri(Uri.parse("_doc"), "video");
        File targetDir = new File(uri.getPath(), CACHE_SUBDIR);
        if (targetDir.exists()) {
            VideoUtils.deleteRecursively(targetDir);
        }
    }

    /**
     * 模块销毁时清理缓存并取消压缩任务
     */
    @Override
    public void destroy() {
        this.clearCachedVideoThumbs();
        this.clearCachedVideoCompress();
        // The running session is cancelled only after the cache folders have been deleted. State
        // is then reset the same way cancelCompress resets it.
        if (fFmpegSession != null) {
            fFmpegSession.cancel();
            this.isCompress = false;
            this.fFmpegSession = null;
            this.lastLogInvokeTimestamp = 0;
        }
    }
}
