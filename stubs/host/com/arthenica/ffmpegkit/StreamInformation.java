// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

/**
 * Offers only getAllProperties, whereas FFmpegKit's StreamInformation also has typed getters such
 * as getIndex, getType and getCodec.
 */
public class StreamInformation {
    private final JSONObject allProperties;

    StreamInformation(JSONObject allProperties) {
        this.allProperties = allProperties;
    }

    /** The stream's properties as ffprobe gives them. */
    public JSONObject getAllProperties() {
        return allProperties;
    }
}
