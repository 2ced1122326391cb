// Stand-in for the phone's media decoder under Robolectric: a shadow of MediaMetadataRetriever that reads the file
// through Debian's ffprobe and decodes frames with its ffmpeg. Registered for every test by robolectric.properties.
package phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.MediaInformation;
import com.arthenica.ffmpegkit.StreamInformation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(MediaMetadataRetriever.class)
public class ShadowMediaMetadataRetriever {
    private String path;
    private JSONObject video;
    private double durationSeconds;

    @Implementation
    protected void setDataSource(String path) {
        MediaInformation information = FFprobeKit.getMediaInformation(path).getMediaInformation();
        if (information == null) throw new IllegalArgumentException("Not a media file: " + path);
        this.path = path;
        for (StreamInformation stream : information.getStreams()) {
            JSONObject properties = stream.getAllProperties();
            if (video == null && "video".equals(properties.optString("codec_type"))) video = properties;
            durationSeconds = Math.max(durationSeconds, properties.optDouble("duration", 0));
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (video == null) return null;
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video.optString("width");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video.optString("height");
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return String.valueOf(rotation());
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(durationSeconds * 1000));
            default:
                return null;
        }
    }

    /** Clockwise degrees, from the display matrix (counter-clockwise) or an old rotate tag. */
    private int rotation() {
        JSONArray sideData = video.optJSONArray("side_data_list");
        for (int i = 0; sideData != null && i < sideData.length(); i++) {
            JSONObject entry = sideData.optJSONObject(i);
            if (entry != null && entry.has("rotation")) return ((-entry.optInt("rotation")) % 360 + 360) % 360;
        }
        JSONObject tags = video.optJSONObject("tags");
        return tags == null ? 0 : tags.optInt("rotate");
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, null);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        return frame(timeUs, "scale=" + dstWidth + ":" + dstHeight);
    }

    private Bitmap frame(long timeUs, String filter) {
        if (path == null) return null;
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-v", "error",
                "-ss", String.valueOf(timeUs / 1e6), "-i", path, "-frames:v", "1"));
        if (filter != null) command.addAll(Arrays.asList("-vf", filter));
        command.addAll(Arrays.asList("-f", "image2pipe", "-c:v", "png", "-"));
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] png;
            try (InputStream input = process.getInputStream()) {
                png = input.readAllBytes();
            }
            if (process.waitFor() != 0 || png.length == 0) return null;
            return BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException | InterruptedException error) {
            return null;
        }
    }

    @Implementation
    protected void release() {
        path = null;
    }
}
