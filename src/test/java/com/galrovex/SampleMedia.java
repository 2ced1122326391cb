/*
 * Builds media fixtures by running the ffmpeg binary at /usr/bin/ffmpeg as a child process, so the
 * machine running the tests needs it installed. make puts fixed quiet and overwrite flags first,
 * the caller's arguments next, and the output path last; video uses it with a generated test
 * pattern.
 */
package com.galrovex;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes small media files at test time with Debian's ffmpeg. */
public final class SampleMedia {
    private SampleMedia() {
    }

    public static File make(File file, String... arguments) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin", "-v", "error", "-y"));
        command.addAll(Arrays.asList(arguments));
        command.add(file.getAbsolutePath());
        // The child's output goes to the test console, and a non-zero exit throws with the whole
        // command line.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed: " + command);
        return file;
    }

    /** A high-quality mpeg4 test pattern, easy to compress. */
    public static File video(File file, int width, int height, int seconds) throws IOException, InterruptedException {
        // mpeg4 at quality 1 gives a large file, which the compress test expects to shrink; the
        // pattern runs at 24 frames a second for the given number of seconds.
        return make(file, "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=24:duration=" + seconds,
                "-c:v", "mpeg4", "-q:v", "1");
    }
}
