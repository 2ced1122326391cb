// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

/**
 * Holds only the time, whereas FFmpegKit's Statistics also reports the session id, frame number,
 * fps, size, bitrate and speed.
 */
public class Statistics {
    private final double time;

    Statistics(double time) {
        this.time = time;
    }

    /** Milliseconds of the output written so far. */
    public double getTime() {
        return time;
    }
}
