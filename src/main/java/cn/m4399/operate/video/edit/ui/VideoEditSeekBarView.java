/*
 * A trimming bar made of a scrolling strip of frame thumbnails, a slider whose two handles mark
 * the selected start and end, and a current-position marker. Times map linearly onto the snapshot
 * view's width: rangeStart at x 0 and rangeStart + rangeLength at the full width. setRange stores
 * the range, resets the slider, resizes the strip and marks a pending layout. The next onLayout,
 * once sizes are known, puts the handles at the range ends, scrolls to the start, starts thumbnail
 * loading and updates the time text. Dragging a handle changes the slider's margin or width.
 * Scrolling is kept between the handles and reports the current time to the listener.
 */
package cn.m4399.operate.video.edit.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.math.MathUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

import java.util.Locale;

public class VideoEditSeekBarView extends LinearLayout {
    /**
     * Used only by calcSnapshotScale: milliseconds per viewport width, and the most viewport
     * widths the strip may span.
     */
    private static final float MIN_SCALE = 10_000F;
    private static final float MAX_RATIO = 10F;
    private VideoEditHorizontalScrollView scrollView;
    private FrameLayout contentLayout;
    private RelativeLayout snapshotContainer;
    private TextView timeText;
    private VideoEditSeekBarSnapshotView snapshotView;
    private View sliderView;
    private FrameLayout startHandle, endHandle;
    private Button currentHandle;
    /**
     * rangeStart, rangeLength and minSelection are in milliseconds. minSelection is the shortest
     * selection the slider width allows.
     */
    private int rangeStart, rangeLength, minSelection;
    private OnRangeChangedListener changedListener;
    /**
     * Set by setRange and consumed by the next onLayout, because the pixel mapping needs measured
     * widths.
     */
    private boolean pendingLayout = false;

    public VideoEditSeekBarView(Context context) {
        this(context, null);
    }

    /**
     * Example: a width of 1000 px and rangeLength 20,000 turn a 5000 ms duration into 250 px.
     */
    private int durationToPixels(int duration) {
        // When rangeLength is 0, the float division gives NaN for a zero duration, which the int
        // cast maps to 0, and infinity for any other, which it maps to Integer.MAX_VALUE.
        return (int) (snapshotView.getWidth() * (duration / (float) rangeLength));
    }

    /**
     * The start handle goes first because setEndTime rejects times before getStartTime. The scroll
     * and the text then use the new handles.
     */
    private void refreshRange() {
        setStartTime(rangeStart);
        setEndTime(rangeStart + rangeLength);
        scrollToPosition(rangeStart);

        snapshotView.startSnapshots();
        updateTimeText();
    }

    /**
     * Puts the slider at the left edge with its smallest width: minSelection in pixels plus both
     * handle widths.
     */
    private void resetSlider() {
        RelativeLayout.LayoutParams sliderParams =
                (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        sliderParams.leftMargin = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sliderParams.setMarginStart(0);
        }
        sliderParams.width = clampSliderWidth(0);
        sliderView.setLayoutParams(sliderParams);
    }

    /**
     * minRangeMs is always stored, but the rest runs only when the start or length differs.
     * setSnapshotWidth sets new layout params, which requests a layout, and that layout applies
     * pendingLayout.
     */
    public void setRange(int startMs, int lengthMs, int minRangeMs) {
        minSelection = minRangeMs;

        boolean changed = startMs != rangeStart || lengthMs != rangeLength;
        if (changed) {
            rangeStart = startMs;
            rangeLength = lengthMs;

            resetSlider();
            setSnapshotWidth(rangeLength);
            pendingLayout = true;
            snapshotView.setRange(rangeStart, rangeLength);
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateTimeText() {
        // Shows the position inside the selection over the selection's length. Example: start
        // 2000, end 12000 and current 15000 clamp to 10000, giving 00:10/00:10.
        int start = getStartTime(), end = getEndTime();
        int length = end - start;
        int current = getCurrentTime();
        current = Math.min(Math.max(current - start, 0), length);

        timeText.setText(
                String.format("%s/%s", formatTime(current), formatTime(end - start)));
    }

    @NonNull
    private String formatTime(int milliseconds) {
        int totalSeconds = Math.round(milliseconds / 1000F);
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.CHINA, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.CHINA, "%02d:%02d", minutes, seconds);
    }

    /**
     * Screen positions include the scroll offset, so this is the marker's x relative to the
     * snapshot view's left edge.
     */
    private int getCurrentD() {
        int[] snapshotViewLocation = new int[2];
        snapshotView.getLocationOnScreen(snapshotViewLocation);

        int[] btnLocation = new int[2];
        currentHandle.getLocationOnScreen(btnLocation);

        return btnLocation[0] - snapshotViewLocation[0];
    }

    /**
     * The x where the end handle begins, in the snapshot view's coordinates: the slider's right
     * edge minus the end handle width, less the snapshot's left margin.
     */
    private int getEndD() {
        RelativeLayout.LayoutParams sliderViewParams =
                (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapshotParams =
                (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        return sliderViewParams.leftMargin + sliderView.getWidth() - endHandle.getWidth()
                - snapshotParams.leftMargin;
    }

    /**
     * The x just right of the start handle, in the same coordinates. Example: slider margin 0,
     * handle width 40 and snapshot margin 40 give 0, that is, rangeStart.
     */
    private int getStartD() {
        RelativeLayout.LayoutParams sliderViewParams =
                (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        RelativeLayout.LayoutParams snapshotParams =
                (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();

        return sliderViewParams.leftMargin + startHandle.getWidth() - snapshotParams.leftMargin;
    }

    /**
     * The inverse of timeToPixel, truncated. Example: width 1000 and rangeLength 20,000 map d 250
     * to rangeStart + 5000.
     */
    private int pixelToTime(int d) {
        return rangeStart + (int) (rangeLength * (d / (float) snapshotView.getWidth()));
    }

    private int timeToPixel(int time) {
        return durationToPixels(time - rangeStart);
    }

    /**
     * A positive forward moves the left edge right. The width is clamped first, the margin comes
     * from keeping the right edge, then the margin is clamped. Example: width 300, margin 10 and
     * forward 20 give width 280 and margin 30, if the minimum width allows it.
     */
    private void moveStartHandle(int forward) {
        int prevWidth = sliderView.getWidth();

        RelativeLayout.LayoutParams sliderViewParams =
                (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        int curWidth = clampSliderWidth(prevWidth - forward);
        int curMargin = sliderViewParams.leftMargin + prevWidth - curWidth;
        int validMargin = clampStartMargin(curMargin);
        // Keep the right edge of the slider in place while its left edge moves
        sliderViewParams.width = prevWidth + (sliderViewParams.leftMargin - validMargin);
        sliderViewParams.leftMargin = validMargin;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sliderViewParams.setMarginStart(validMargin);
        }
        sliderView.setLayoutParams(sliderViewParams);

        updateTimeText();
    }

    /**
     * Lower bound only: the start handle's inner edge may not pass left of the strip's start.
     */
    private int clampStartMargin(int margin) {
        RelativeLayout.LayoutParams snapshotParams =
                (RelativeLayout.LayoutParams) snapshotView.getLayoutParams();
        return Math.max(margin, snapshotParams.leftMargin - startHandle.getWidth());
    }

    /**
     * Example: handles of 40 px each, a 1000 px strip and a 250 px minimum selection give widths
     * from 330 to 1080.
     */
    private int clampSliderWidth(int sliderWidth) {
        int handleW = startHandle.getWidth() + endHandle.getWidth();
        return Math.min(
                Math.max(sliderWidth, durationToPixels(minSelection) + handleW), snapshotView.getWidth()
                        + handleW);
    }

    /**
     * Moves only the right edge: the left margin stays and only the width changes, within
     * clampSliderWidth.
     */
    private void moveEndHandle(int forward) {
        int newWidth = sliderView.getWidth() + forward;
        RelativeLayout.LayoutParams sliderViewParams =
                (RelativeLayout.LayoutParams) sliderView.getLayoutParams();
        sliderViewParams.width = clampSliderWidth(newWidth);
        sliderView.setLayoutParams(sliderViewParams);

        updateTimeText();
    }

    private void setSnapshotWidth(int duration) {
        FrameLayout.LayoutParams containerParams =
                (FrameLayout.LayoutParams) snapshotContainer.getLayoutParams();
        containerParams.width = calcSnapshotWidth(duration);
        snapshotContainer.setLayoutParams(containerParams);
    }

    /**
     * The handle widths are added outside the scaled part, so the scaled thumbnails span
     * duration/scale viewport widths between the handles.
     */
    private int calcSnapshotWidth(int duration) {
        int startWidth = startHandle.getWidth(), endWidth = endHandle.getWidth();
        return (int)
                (duration / calcSnapshotScale(duration)
                        * (scrollView.getWidth() - startWidth - endWidth)) + startWidth + endWidth;
    }

    /**
     * Example: 5000 ms gives scale 10,000, or half a viewport; 30,000 ms gives 10,000, or 3
     * viewports; 200,000 ms clamps the ratio to 10 and gives 20,000, or 10 viewports. A zero
     * duration gives 10,000, so the strip is only the handles.
     */
    private float calcSnapshotScale(int duration) {
        return Math.max(
                duration / MathUtils.clamp(duration / MIN_SCALE, 1, MAX_RATIO), MIN_SCALE);
    }

    /**
     * Times outside the range are ignored. It scrolls by the distance from the marker to the
     * target pixel, reporting the change as not active.
     */
    public void scrollToPosition(int time) {
        if (time < rangeStart || time > rangeStart + rangeLength) {
            return;
        }
        int newX = timeToPixel(time);
        int curX = getCurrentD();
        scrollToOffset(newX - curX, false);
    }

    public int getCurrentTime() {
        return pixelToTime(getCurrentD());
    }

    public int getStartTime() {
        return pixelToTime(getStartD());
    }

    public int getEndTime() {
        return pixelToTime(getEndD());
    }

    public boolean isEndTrimmed() {
        return getEndTime() != rangeStart + rangeLength;
    }

    public boolean isStartTrimmed() {
        return getStartTime() != rangeStart;
    }

    /**
     * Ignores times before rangeStart or after the current end.
     */
    public void setStartTime(int time) {
        if (time < rangeStart || time > getEndTime()) {
            return;
        }
        moveStartHandle(timeToPixel(time) - getStartD());
    }

    /**
     * Ignores times before the current start or after the range's end.
     */
    public void setEndTime(int time) {
        if (time < getStartTime() || time > rangeStart + rangeLength) {
            return;
        }
        moveEndHandle(timeToPixel(time) - getEndD());
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(ResUtil.layout("m4399_ope_video_edit_view"), this);

        scrollView = findViewById(ResUtil.id("m4399_ope_id_hsv_layout"));
        contentLayout = findViewById(ResUtil.id("m4399_ope_id_fl_layout"));
        snapshotContainer = findViewById(ResUtil.id("m4399_ope_id_rl_layout"));
        timeText = findViewById(ResUtil.id("m4399_ope_id_tv_time_text"));
        snapshotView = findViewById(ResUtil.id("m4399_ope_id_sbsv_snapshot"));
        sliderView = findViewById(ResUtil.id("m4399_ope_id_v_slider"));
        startHandle = findViewById(ResUtil.id("m4399_ope_id_fl_slider_start"));
        endHandle = findViewById(ResUtil.id("m4399_ope_id_fl_slider_end"));
        currentHandle = findViewById(ResUtil.id("m4399_ope_id_btn_slider_current"));

        // requestDisallowInterceptTouchEvent keeps the scroll view from taking the drag. On
        // ACTION_UP, a posted runnable runs after this event and scrolls the marker onto the start
        // handle, reporting the move as active.
        startHandle.setOnTouchListener(
                new DragTouchListener() {
                    @Override
                    protected void onDrag(float dx, float dy) {
                        if (dx != 0) {
                            moveStartHandle((int) dx);
                        }
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollToOffset(getStartD() - getCurrentD(), true);
                                        }
                                    });
                        }
                        return super.onTouch(v, event);
                    }
                });
        // Same as for the start handle, but the scroll on release brings the marker to the end
        // handle.
        endHandle.setOnTouchListener(
                new DragTouchListener() {
                    @Override
                    protected void onDrag(float dx, float dy) {
                        if (dx != 0) {
                            moveEndHandle((int) dx);
                        }
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollToOffset(getEndD() - getCurrentD(), true);
                                        }
                                    });
                        }

                        return super.onTouch(v, event);
                    }
                });

        // newX adds this scroll's delta to the marker's offset. If it leaves the handles' span,
        // the view is scrolled back so the marker sits on the nearer bound, and nothing is
        // reported. Example: startX 100, curX 90, delta -5 gives newX 85 and a target of l + 10.
        scrollView.setOnScrollChangeListener(
                new VideoEditHorizontalScrollView.OnScrollChangeListener() {
                    @Override
                    public void onScrolled(View view, int l, int t, int oldL, int oldT) {
                        int curX = getCurrentD();
                        int stopX = getEndD();
                        int startX = getStartD();
                        int newX = l - oldL + curX;

                        int needScrollForward = 0;

                        if (newX < startX) {
                            needScrollForward = startX - curX;
                        } else if (newX > stopX) {
                            needScrollForward = stopX - curX;
                        }

                        if (needScrollForward != 0) {
                            int targetX = l + needScrollForward;
                            scrollView.smoothScrollTo(targetX, t);
                            scrollView.smoothScrollTo(targetX, t);
                        } else {
                            notifyChanged(true);
                        }
                    }
                });
    }

    /**
     * Suppression is set before scrollBy, so the listener's clamping and reporting skip this
     * scroll. The change is then reported here with the given flag.
     */
    private void scrollToOffset(int offset, boolean notifyChanged) {
        scrollView.setSuppressScrollCallback(true);
        scrollView.scrollBy(offset, 0);

        notifyChanged(notifyChanged);
    }

    /**
     * actively tells the listener whether the change came from the user's touch or scroll rather
     * than from a call in code.
     */
    private void notifyChanged(boolean actively) {
        int current = getCurrentTime();
        updateTimeText();
        if (changedListener != null) {
            changedListener.onRangeChanged(current, actively);
        }
    }

    public void setOnChangedListener(@Nullable OnRangeChangedListener listener) {
        this.changedListener = listener;
    }

    @Nullable
    public OnRangeChangedListener getOnChangedListener() {
        return changedListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int margin = (r - l) / 2;
        contentLayout.setPadding(margin, 0, margin, 0);

        super.onLayout(changed, l, t, r, b);
        if (pendingLayout) {
            refreshRange();
            pendingLayout = false;
        } else {
            updateTimeText();
        }
    }

    /**
     * Every constructor ends up here, so initViews runs once per instance.
     */
    public VideoEditSeekBarView(
            Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public VideoEditSeekBarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Call before setRange: the snapshot view clears its range here, and setRange passes a range
     * on only when it differs from the stored one.
     */
    public void setPath(@NonNull String path) {
        snapshotView.setPath(path);
    }

    public interface OnRangeChangedListener {
        void onRangeChanged(int position, boolean actively);
    }

    /** Reports the raw movement of a touch drag. */
    private abstract static class DragTouchListener implements View.OnTouchListener {
        /**
         * Last raw position, stored after DOWN and MOVE events.
         */
        private float mX, mY;

        protected abstract void onDrag(float dx, float dy);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float curX = event.getRawX();
            float curY = event.getRawY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    float dX = curX - mX;
                    float dY = curY - mY;
                    if (dX != 0 || dY != 0) {
                        onDrag(dX, dY);
                    }
                    break;

                // Any other action, such as UP or CANCEL, returns without storing the position.
                default:
                    return true;
            }

            mX = curX;
            mY = curY;
            return true;
        }
    }
}
