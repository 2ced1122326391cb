/*
 * Static helpers for the video plug-in. The path helpers place outputs in the CACHE_SUBDIR folder
 * under the page's _doc directory, and cacheDir creates that folder on every call, so callers
 * never create it first. The other helpers read a duration through ffprobe, build the
 * frame-extraction command string for ffmpeg, and delete a folder tree.
 */
package com.galrovex.uniplugin_video_utils.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.StreamInformation;
import com.galrovex.uniplugin_video_utils.VideoUtilsModule;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;

public final class VideoUtils {
    private VideoUtils() {
    }

    /**
     * 压缩输出路径：_doc 视频目录下 video_thumbs 中的新 mp4 文件
     */
    public static String generateOutputPath(UniSDKInstance instance) {
        // The file name is the current time in milliseconds, e.g. 1700.mp4; only the folder is
        // created, not the file.
        return new File(cacheDir(instance, "video"), System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }

    /**
     * 帧图片路径：给定的 outputPath，否则为 _doc 图片目录下 video_thumbs 中的 filename.jpg
     */
    public static String resolveImageOutputPath(UniSDKInstance instance, String outputPath, String filename) {
        // A non-empty outputPath is used exactly as given, and its parent folder is not created;
        // otherwise filename cover gives <cache>/cover.jpg.
        if (!TextUtils.isEmpty(outputPath)) return outputPath;
        return new File(cacheDir(instance, "image"), filename + ".jpg").getAbsolutePath();
    }

    private static File cacheDir(UniSDKInstance instance, String type) {
        // The instance maps the relative _doc location to a real location for the given type;
        // getPath keeps only the path part of that Uri.
        Uri uri = instance.rewriteUri(Uri.parse("_doc"), type);
        File directory = new File(uri.getPath(), VideoUtilsModule.CACHE_SUBDIR);
        // The result of mkdirs is not checked, so an already existing folder is fine.
        directory.mkdirs();
        return directory;
    }

    /**
     * 由 ffprobe 读取的最长流时长（毫秒），读取失败为 0
     */
    public static long getAccurateDurationMs(String filePath) {
        MediaInformation information = FFprobeKit.getMediaInformation(filePath).getMediaInformation();
        double seconds = 0;
        if (information != null) {
            for (StreamInformation stream : information.getStreams()) {
                // Takes the largest per-stream duration, so a 2.0 s video stream with a 2.1 s
                // audio stream gives 2.1; a stream without the property counts as 0.
                seconds = Math.max(seconds, stream.getAllProperties().optDouble("duration", 0));
            }
        }
        // The cast truncates: 1.9996 s becomes 1999 ms.
        return (long) (seconds * 1000);
    }

    /**
     * 提取 timeMs 处一帧的 ffmpeg 命令，路径加引号以保持为一个参数
     */
    public static String buildFFmpegFirstFrameCommand(String filePath, long timeMs, int targetWidth, int targetHeight, String outputPath) {
        String scale = "";
        // Only positive sizes count; a missing side becomes -1, which ffmpeg's scale filter
        // derives from the aspect ratio, so width 160 alone gives scale=160:-1.
        if (targetWidth > 0 || targetHeight > 0) {
            scale = " -vf scale=" + (targetWidth > 0 ? targetWidth : -1) + ":" + (targetHeight > 0 ? targetHeight : -1);
        }
        // Putting -ss before -i makes ffmpeg seek in the input; timeMs 1500 is written as 1.5. The
        // -y flag overwrites an existing output file.
        return "-y -ss " + (timeMs / 1000.0) + " -i " + quote(filePath) + " -frames:v 1" + scale + " " + quote(outputPath);
    }

    private static String quote(String value) {
        // Each inner quote becomes '\'' (close the quote, add an escaped quote, reopen), so it's
        // here.png becomes 'it'\''s here.png' and stays one argument.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static void deleteRecursively(File file) {
        // listFiles returns null for a plain file, which ends the recursion there; the children go
        // first because a folder is only deleted once it is empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }
}
