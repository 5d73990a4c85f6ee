package cn.m4399.operate.ffmpeg;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Java interfaces of native ffmpeg.
 */
public class Ffmpeg {

    /**
     * Start a task.
     *
     * @param cmdline the arguments of ffmpeg.
     * @return the result of {@link Ffmpeg#exec(String[], String)}.
     */
    public static int execute(@NonNull String[] cmdline) {
        // No stderr file is given, so FFmpeg's stderr is not redirected.
        return exec(cmdline, null);
    }

    /**
     * Execute a command.
     *
     * @param cmdline the arguments of ffmpeg.
     * @return the result of {@link Ffmpeg#cmd(String[], String)}.
     */
    @Deprecated
    public static int executeLegacy(@NonNull String[] cmdline) {
        // Runs the deprecated native entry point, which returns a status code rather than a task
        // id.
        return cmd(cmdline, null);
    }

    /**
     * Startup ffmpeg.
     *
     * @param argv The arguments to startup ffmpeg.
     * @param stderrFile The redirected file of FFmpeg's stderr.
     * @return The task id.
     */
    @Keep
    public native static int exec(@NonNull String[] argv, @Nullable String stderrFile);

    /**
     * Cancel the task.
     *
     * @param taskId Task id, return by {@link Ffmpeg#exec(String[], String)}.
     */
    @Keep
    public native static void cancel(int taskId);

    /**
     * Wait for ffmpeg's exit.
     *
     * @param taskId Task id, return by {@link Ffmpeg#exec(String[], String)}.
     * @return ffmpeg's exit code.
     */
    @Keep
    public native static int waitFor(int taskId);

    /**
     * Execute ffmpeg.
     *
     * @param cmdline command line arguments
     * @param stderrFile the redirected file of stderr
     * @return status code from ffmpeg
     */
    @Keep
    @Deprecated
    public native static int cmd(@NonNull String[] cmdline, @Nullable String stderrFile);
}
