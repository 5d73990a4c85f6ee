/*
 * Builds an ffmpeg argument array by appending entries to one list in call order; build copies the
 * list into a String array. Most setters add a flag and its value as two entries. Nothing is
 * validated or deduplicated, so calling a setter twice adds that option twice. clear empties the
 * list so the instance can be reused.
 */
package cn.m4399.operate.ffmpeg;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FfmpegCommand {

    /**
     * Order is kept as added, and ffmpeg applies options to the input or output that follows them,
     * so call order matters; for example, setStartTime before setInput seeks in the input.
     */
    private final List<String> args = new ArrayList<>();

    /**
     * Times are written as milliseconds with an ms suffix; for example, 1500 gives "1500ms".
     */
    private String formatTime(long timeMs) {
        return timeMs + "ms";
    }

    /**
     * Adds "-ss" with the given position.
     *
     * @param time The position to start conversion, in milliseconds.
     * @return this command
     */
    @NonNull
    public FfmpegCommand setStartTime(long time) {
        args.add("-ss");
        args.add(formatTime(time));
        return this;
    }

    @NonNull
    public FfmpegCommand setFormat(@NonNull String format) {
        args.add("-f");
        args.add(format);
        return this;
    }

    @NonNull
    public FfmpegCommand setInput(@NonNull String input) {
        args.add("-i");
        args.add(input);
        return this;
    }

    @NonNull
    public FfmpegCommand appendArg(@NonNull String option) {
        args.add(option);
        return this;
    }

    @NonNull
    public FfmpegCommand setVideoCodec(@NonNull String codec) {
        this.args.add("-vcodec");
        this.args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommand setVsync(@NonNull String vsync) {
        this.args.add("-vsync");
        this.args.add(vsync);
        return this;
    }

    @NonNull
    public FfmpegCommand setAudioCodec(@NonNull String codec) {
        this.args.add("-acodec");
        this.args.add(codec);
        return this;
    }

    @NonNull
    public FfmpegCommand setDuration(long durationMs) {
        args.add("-t");
        args.add(formatTime(durationMs));
        return this;
    }

    /**
     * setSize(1280, 720) adds "-s" followed by "1280x720".
     */
    @NonNull
    public FfmpegCommand setSize(int w, int h) {
        args.add("-s");
        args.add(w + "x" + h);
        return this;
    }

    @NonNull
    public FfmpegCommand overwrite() {
        args.add("-y");
        return this;
    }

    public void clear() {
        this.args.clear();
    }

    @NonNull
    public FfmpegCommand setForceKeyFrames(@NonNull String frames) {
        this.args.add("-force_key_frames");
        this.args.add(frames);
        return this;
    }

    /**
     * Float.toString writes the value with a decimal point; for example, 30f gives "30.0".
     */
    @NonNull
    public FfmpegCommand setFrameRate(float newFrameRate) {
        this.args.add("-r");
        this.args.add(Float.toString(newFrameRate));
        return this;
    }

    @NonNull
    public FfmpegCommand setThreads(int num) {
        this.args.add("-threads");
        this.args.add(Integer.toString(num));
        return this;
    }

    /**
     * Has the same effect as appendArg: one raw entry, with no flag added.
     */
    @NonNull
    public FfmpegCommand addArg(@NonNull String arg) {
        args.add(arg);
        return this;
    }

    /**
     * Returns a new array on each call, so later changes to this command do not affect an array
     * already built.
     */
    @NonNull
    public String[] build() {
        return this.args.toArray(new String[] {});
    }
}
