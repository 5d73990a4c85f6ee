/*
 * Draws a row of video frame thumbnails across the view's width and loads them in the background.
 * setPath stores the file and clears the range, and setRange gives the start and length in
 * milliseconds. startSnapshots cancels the previous FrameSnapshotTask, makes sure a thread pool
 * exists and starts a new task. The task decodes one frame to learn the aspect ratio, decides how
 * many frames fit and how wide each is, fills a list with empty slots, then splits the slot
 * indices among workers. Each worker puts its finished frames into their slots and asks for a
 * redraw, and onDraw paints whichever slots are filled, left to right. onDetachedFromWindow
 * cancels the task and shuts the pool down.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Display snapshots of video frames by image background. */
public class VideoEditSeekBarSnapshotView extends View {
    /**
     * Also passed as the worker count, so each worker of a task can run on its own pool thread.
     */
    private static final int POOL_SIZE = Runtime.getRuntime().availableProcessors() + 2;
    private final Paint paint = new Paint();
    /**
     * Range in milliseconds. A lengthMs of 0 makes a task load nothing.
     */
    private int startMs, lengthMs;
    private ExecutorService executor;
    /**
     * Replaced on each startSnapshots call and read by onDraw, which takes a single local copy.
     */
    private FrameSnapshotTask snapshotTask;
    private String path;

    public VideoEditSeekBarSnapshotView(Context context) {
        super(context);
    }

    public void setRange(int startMs, int lengthMs) {
        this.startMs = startMs;
        this.lengthMs = lengthMs;
    }

    @Override
    protected synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (snapshotTask != null) {
            snapshotTask.cancel();
            snapshotTask = null;
        }

        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        FrameSnapshotTask task = this.snapshotTask;
        if (task == null) {
            return;
        }
        float left = 0;
        // left advances even past empty slots, so each frame lands at its own index position while
        // others are still loading. Example: 4 frames of width 75 put frame 2 at x 150.
        for (Bitmap bitmap : task.frames) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, left, 0, paint);
            }

            left += task.frameWidth;
        }
    }

    public void setPath(@NonNull String path) {
        this.path = path;
        // Clears the range, so lengthMs is 0 and start() loads nothing until setRange gives a
        // positive length.
        setRange(0, 0);
    }

    /**
     * Each call builds a new task. The old one is only flagged, so its workers can still finish
     * the frame they are decoding. The pool is reused unless a detach has shut it down.
     */
    public synchronized void startSnapshots() {
        if (snapshotTask != null) {
            snapshotTask.cancel();
        }
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(POOL_SIZE);
        }
        snapshotTask = new FrameSnapshotTask(path, startMs, lengthMs, POOL_SIZE, executor);
        snapshotTask.start();
    }

    public VideoEditSeekBarSnapshotView(
            Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoEditSeekBarSnapshotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private class FrameSnapshotTask {
        /**
         * A copy-on-write list, so onDraw can iterate on the UI thread while workers set slots on
         * pool threads.
         */
        final List<Bitmap> frames = new CopyOnWriteArrayList<>();
        private final ExecutorService executor;
        private final long startUs, lengthUs;
        private final int workerCount;
        private final String path;
        /**
         * started lets start run only once per task. cancelled is checked by the workers before
         * each frame.
         */
        private final AtomicBoolean started = new AtomicBoolean(false);
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        /**
         * Written by measureFrames before the workers are submitted, then only read by them.
         */
        private int frameCount;
        private float frameWidth, frameHeight;
        private long frameIntervalUs;

        public FrameSnapshotTask(
                @NonNull String path,
                int startMs,
                int lengthMs,
                int workerCount,
                @NonNull ExecutorService executor) {
            this.path = path;
            this.startUs = toMicros(startMs);
            this.lengthUs = toMicros(lengthMs);
            this.workerCount = workerCount;
            this.executor = executor;
        }

        public void cancel() {
            cancelled.set(true);
        }

        private void submitWorkers() {
            // Filled with frameCount nulls so that each worker's set(index) has a slot and onDraw
            // keeps the frame positions.
            frames.clear();
            Bitmap[] placeHolders = new Bitmap[frameCount];
            Arrays.fill(placeHolders, null);
            frames.addAll(Arrays.asList(placeHolders));

            for (int i = 0; i < workerCount; i++) {
                // Each worker handles every workerCount-th frame, starting at its own index
                final int startIndex = i;
                // The last index in this worker's stride below frameCount. Example: frameCount 10,
                // workerCount 4, i 3 gives 8+3=11, which is too big, so it becomes 7 and the
                // worker loads 3 and 7. A worker whose index is at or past frameCount gets a
                // stopIndex below startIndex and loads nothing.
                int lastIndex = (frameCount / workerCount) * workerCount + i;
                if (lastIndex >= frameCount) {
                    lastIndex -= workerCount;
                }
                final int stopIndex = lastIndex;
                executor.submit(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadFrames(startIndex, stopIndex, workerCount);
                            }
                        });
            }
        }

        /**
         * measureFrames runs on the calling thread and decodes one frame before any worker is
         * submitted.
         */
        public void start() {
            if (!started.compareAndSet(false, true)) {
                return;
            }

            // No positive length means no range yet, so frames stays empty and nothing is drawn.
            if (lengthUs <= 0) {
                return;
            }

            measureFrames();

            submitWorkers();
        }

        /**
         * Example: a 600x100 view and a 1280x720 first frame give frameW of about 177.8, count
         * (int) 3.375 + 1 = 4, and frameWidth 150, so the frames are squeezed to fill the width
         * exactly. A 10,000 ms length then gives frameIntervalUs 2,500,000.
         */
        private void measureFrames() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            // The first frame is used only for its width and height, then recycled.
            Bitmap bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            release(retriever);

            float frameH = getHeight();
            float frameW = frameH / bitmap.getHeight() * bitmap.getWidth();
            int count = (int) (getWidth() / frameW) + 1;
            float viewWidth = getWidth();

            bitmap.recycle();

            frameCount = count;
            frameWidth = viewWidth / count;
            frameHeight = frameH;
            // Frame times spread over 0..lengthUs by index; loadFrames adds startUs on top of this.
            frameIntervalUs = (long) (lengthUs / (float) count);
        }

        @NonNull
        private Bitmap scaleBitmap(@NonNull Bitmap bitmap, float frameWidth, float frameHeight) {
            Matrix matrix = new Matrix();
            float wScale = frameWidth / bitmap.getWidth();
            float hScale = frameHeight / bitmap.getHeight();
            matrix.setScale(wScale, hScale);
            return Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /**
         * Each worker opens its own retriever and walks indices from startIndex to stopIndex in
         * steps of incIndex. Example: start 1, stop 9, step 4 loads slots 1, 5 and 9.
         */
        private void loadFrames(int startIndex, int stopIndex, int incIndex) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            while (!cancelled.get() && startIndex <= stopIndex) {
                // The editor gives the range in milliseconds (the player's duration), and
                // getFrameAtTime takes microseconds.
                long timeUs = startUs + frameIntervalUs * startIndex;
                Bitmap bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                bitmap = scaleBitmap(bitmap, frameWidth, frameHeight);
                frames.set(startIndex, bitmap);
                // postInvalidate, not invalidate, because this runs on a pool thread.
                VideoEditSeekBarSnapshotView.this.postInvalidate();

                startIndex += incIndex;
            }

            // Runs after the loop ends, whether it finished its indices or was cancelled.
            release(retriever);
        }

        private long toMicros(int ms) {
            // The 1000L literal makes the product a long, so a large millisecond count does not
            // overflow int.
            return ms * 1000L;
        }
    }

    /**
     * Against API 29 and later, release declares an IOException; a failed release is only logged.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.error(e);
        }
    }
}
