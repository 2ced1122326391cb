// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeSession {
    private final MediaInformation mediaInformation;

    FFprobeSession(MediaInformation mediaInformation) {
        this.mediaInformation = mediaInformation;
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
