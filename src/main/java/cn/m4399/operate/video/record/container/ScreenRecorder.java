/*
 * Records the screen into an MPEG-4 file by pointing a MediaProjection virtual display at a
 * MediaRecorder's input surface. The constructor fixes the output size once: it scales the real
 * display so its short side is 480 or 720 pixels, then asks chooseVideoSize for an H.264 size and
 * frame rate that the device's codecs accept. Callers set the output path, call start with a
 * projection, and later call stop, which releases the display before the recorder. Whether the
 * microphone is recorded is read from RecordSettings at each start.
 */
package cn.m4399.operate.video.record.container;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.DisplayMetrics;
import android.view.WindowManager;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ScreenRecorder {
    /**
     * Bit rate is width times height times frame rate, divided by MAX_FRAME_RATE, times this
     * factor.
     */
    private static final int BITRATE_FACTOR = 6;
    private static final int MAX_FRAME_RATE = 30; // 30fps
    /**
     * Handed to createVirtualDisplay so the virtual display uses the real screen's density.
     */
    private final int screenDpi;
    /**
     * Width, height and frame rate, in that order, as returned by chooseVideoSize.
     */
    private final int[] videoSize;

    VirtualDisplay virtualDisplay;
    MediaRecorder recorder;
    String outputPath;


    public ScreenRecorder(Context context) {
        this.screenDpi = context.getResources().getDisplayMetrics().densityDpi;

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // The shorter side is 480 below Android P and 720 from P on
        int shortSide = (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) ? 480 : 720;
        int width, height;
        if (metrics.heightPixels > metrics.widthPixels) {
            width = shortSide;
            // The long side keeps the display's aspect ratio. For example, a 1080x2340 portrait
            // screen below P gives 480 wide and 2340/1080*480 = 1040 high.
            height = (int) ((float) metrics.heightPixels / metrics.widthPixels * width);
        } else {
            height = shortSide;
            width = (int) ((float) metrics.widthPixels / metrics.heightPixels * height);
        }
        videoSize = chooseVideoSize(width, height);
    }

    ScreenRecorder setOutputPath(String path) {
        this.outputPath = path;
        return this;
    }

    ScreenRecorder start(MediaProjection mediaProjection) {
        boolean hasVoice = RecordSettings.isVoiceEnabled();

        recorder = new MediaRecorder();
        // MediaRecorder wants sources set before the output format and encoders after it, so the
        // audio calls sit on both sides of setOutputFormat.
        if (hasVoice) {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize[0], videoSize[1]);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (hasVoice) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }
        // Integer math runs left to right, multiplying before dividing. For example, 480x1040 at
        // 30 fps gives 480*1040*30/30*6 = 2,995,200; a lower frame rate lowers the bit rate in
        // proportion.
        int bitRate = videoSize[0] * videoSize[1] * videoSize[2] / MAX_FRAME_RATE * BITRATE_FACTOR;
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(videoSize[2]);
        // A failed prepare lets the recorder go: no display is made and nothing is recorded.
        try {
            recorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return this;
        }
        // Auto-mirror makes the virtual display show the default display's content.
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
        // The recorder's input surface exists only after prepare, so the display can be made only
        // at this point.
        virtualDisplay = mediaProjection.createVirtualDisplay("op-recorder", videoSize[0], videoSize[1], screenDpi,
                flags, recorder.getSurface(), null, null);
        recorder.start();
        return this;
    }

    /**
     * Each part is null-checked and cleared, so calling this after a failed start, or a second
     * time, skips whatever is already gone.
     */
    void stop() {
        if (virtualDisplay != null) {
            // The surface is detached before the display is released, so no more frames reach the
            // recorder while it is being stopped.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (recorder != null) {
            try {
                // MediaRecorder.stop throws when no valid data was recorded, for example when
                // stopped right after start. reset then returns it to a state where release still
                // works.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                recorder.reset();
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Walks every regular codec that lists AVC. The first one that supports the requested size,
     * rounded down to its alignment, wins at once, with its top frame rate capped at
     * MAX_FRAME_RATE. Otherwise the size is scaled by the best factor found, aligned to that
     * codec, and given that codec's capped frame rate. If no AVC codec has capabilities, factor
     * stays 0 and the result is {0, 0, 30}.
     */
    private int[] chooseVideoSize(int width, int height) {
        double factor = 0.0;
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo.VideoCapabilities videoCaps = null;
        String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
        for (MediaCodecInfo codecInfo : codecList.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = codecInfo.getCapabilitiesForType(mimeType);
                    if (codecCaps == null) {
                        continue;
                    }
                    MediaCodecInfo.VideoCapabilities caps = codecCaps.getVideoCapabilities();
                    if (caps == null) {
                        continue;
                    }
                    int maxWidth = caps.getSupportedWidths().getUpper();
                    int maxHeight = caps.getSupportedHeights().getUpper();

                    int alignedWidth = width;
                    if (width % caps.getWidthAlignment() != 0) {
                        // Rounds down to a multiple of the alignment: a width of 1030 with
                        // alignment 16 leaves remainder 6 and becomes 1024.
                        alignedWidth = width - (width % caps.getWidthAlignment());
                    }
                    int alignedHeight = height;
                    if (height % caps.getHeightAlignment() != 0) {
                        alignedHeight = height - (height % caps.getHeightAlignment());
                    }

                    if (maxWidth >= alignedWidth && maxHeight >= alignedHeight
                            && caps.isSizeSupported(alignedWidth, alignedHeight)) {
                        int fps = caps.getSupportedFrameRatesFor(alignedWidth, alignedHeight).getUpper()
                                .intValue();
                        return new int[]{alignedWidth, alignedHeight, fps >= MAX_FRAME_RATE ? MAX_FRAME_RATE : fps};
                    }
                    // Keep the codec that allows the largest scale of the requested size
                    double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
                    if (scale > factor) {
                        // The cap of 1 means the video is never enlarged. For example, limits of
                        // 1920x1088 against 480x1040 give min(4.0, 1.046), which is stored as 1.0.
                        factor = Math.min(1.0, scale);
                        videoCaps = caps;
                    }
                }
            }
        }
        int frameRate = MAX_FRAME_RATE;
        // factor is no larger than the kept codec's scale, so truncating the product keeps each
        // side within that codec's maximum.
        int feasibleWidth = (int) (width * factor);
        int feasibleHeight = (int) (height * factor);
        if (videoCaps != null) {
            if (feasibleWidth % videoCaps.getWidthAlignment() != 0) {
                feasibleWidth = feasibleWidth - (feasibleWidth % videoCaps.getWidthAlignment());
            }
            if (feasibleHeight % videoCaps.getHeightAlignment() != 0) {
                feasibleHeight = feasibleHeight - (feasibleHeight % videoCaps.getHeightAlignment());
            }
            // The frame rate is looked up for the aligned size, because that is the size actually
            // returned.
            frameRate = videoCaps.getSupportedFrameRatesFor(feasibleWidth, feasibleHeight).getUpper().intValue();
            frameRate = frameRate >= MAX_FRAME_RATE ? MAX_FRAME_RATE : frameRate;
        }
        return new int[]{feasibleWidth, feasibleHeight, frameRate};
    }
}
