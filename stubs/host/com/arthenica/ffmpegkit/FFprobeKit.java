// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFprobeKit {
    /**
     * Runs ffprobe on the file and waits for it; the session has no media information when ffprobe fails.
     */
    public static FFprobeSession getMediaInformation(String path) {
        try {
            Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", path).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] output;
            try (InputStream input = process.getInputStream()) {
                output = input.readAllBytes();
            }
            if (process.waitFor() != 0) return new FFprobeSession(null);
            JSONArray streams = new JSONObject(new String(output, StandardCharsets.UTF_8)).optJSONArray("streams");
            List<StreamInformation> list = new ArrayList<>();
            for (int i = 0; streams != null && i < streams.length(); i++) {
                list.add(new StreamInformation(streams.getJSONObject(i)));
            }
            return new FFprobeSession(new MediaInformation(list));
        } catch (IOException | InterruptedException | JSONException error) {
            return new FFprobeSession(null);
        }
    }
}
