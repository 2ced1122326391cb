// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

/**
 * Holds only the message, whereas FFmpegKit's Log also carries a session id and a log level.
 */
public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
