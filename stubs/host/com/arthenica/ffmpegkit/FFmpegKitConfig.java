// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

public class FFmpegKitConfig {
    /**
     * The processes' output always reaches the session callbacks here, so there is nothing to switch on.
     */
    public static void enableRedirection() {
    }
}
