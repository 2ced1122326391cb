// Stand-in for FFmpegKit, which no registry serves: hands the work to Debian's /usr/bin/ffmpeg and ffprobe.
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ffmpeg process. Its output lines go to the log callback, except the progress lines, whose time goes to
 * the statistics callback in milliseconds.
 */
public class FFmpegSession {
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);
    private static final Pattern PROGRESS_TIME = Pattern.compile("^(?:frame|size)=.*time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final long sessionId = NEXT_SESSION_ID.getAndIncrement();
    private final String[] arguments;
    private volatile SessionState state = SessionState.CREATED;
    private volatile ReturnCode returnCode;
    private volatile String failStackTrace;
    private boolean cancelled;
    private Process process;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    void run(FFmpegSessionCompleteCallback completeCallback, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        state = SessionState.RUNNING;
        try {
            List<String> command = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-nostdin"));
            command.addAll(Arrays.asList(arguments));
            Process started = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                process = started;
                if (cancelled) started.toHandle().destroy();
            }
            started.getOutputStream().close();
            Reader reader = new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            do {
                c = reader.read();
                if (c != -1 && c != '\r' && c != '\n') {
                    line.append((char) c);
                } else if (line.length() > 0) {
                    deliver(line.toString(), logCallback, statisticsCallback);
                    line.setLength(0);
                }
            } while (c != -1);
            int exitValue = started.waitFor();
            synchronized (this) {
                returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitValue);
            }
            state = SessionState.COMPLETED;
        } catch (IOException | InterruptedException error) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            failStackTrace = trace.toString();
            state = SessionState.FAILED;
        }
        if (completeCallback != null) completeCallback.apply(this);
    }

    private static void deliver(String line, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        Matcher time = PROGRESS_TIME.matcher(line);
        if (time.find()) {
            if (statisticsCallback != null) {
                statisticsCallback.apply(new Statistics(((Long.parseLong(time.group(1)) * 60
                        + Long.parseLong(time.group(2))) * 60 + Double.parseDouble(time.group(3))) * 1000));
            }
        } else if (logCallback != null) {
            logCallback.apply(new Log(line));
        }
    }

    /**
     * Ends the process; the session then completes with the cancel return code.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (process != null) process.toHandle().destroy();
    }

    public long getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }
}
