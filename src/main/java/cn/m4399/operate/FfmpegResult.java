/*
 * Immutable outcome of one command run: the exit code, the elapsed milliseconds, and a log path
 * that is null when no log was kept.
 */
package cn.m4399.operate;

import android.support.annotation.Nullable;

public class FfmpegResult {

    public final int exitCode;
    public final long durationMs;
    public final String logPath;

    public FfmpegResult(int exitCode, long durationMs, @Nullable String logPath) {
        this.exitCode = exitCode;
        this.durationMs = durationMs;
        this.logPath = logPath;
    }
}
