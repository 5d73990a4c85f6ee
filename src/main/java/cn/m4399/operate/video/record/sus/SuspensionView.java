/*
 * Draws the floating recording control as a rounded pill. In full mode it shows a running timer
 * beside a record icon; in compact mode it shows a menu icon beside a spinning edit bitmap. Sizes,
 * icons and paint scratch objects live in a Model that createView builds and hands to a
 * SuspensionWindow. A single-thread scheduler ticks once a second to update the timer text, and
 * requestClose uses the tap position and recorder state to decide what a tap means. After a
 * compact stop, an AnimatorSet drives progress, scale and expand through their setters to play a
 * save animation.
 */
package cn.m4399.operate.video.record.sus;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.m4399.operate.Stats;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.container.RecordController;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionView extends View {
    private final Paint paint;

    /**
     * createView replaces this; onMeasure and onDraw read sizes and icons from whichever model is
     * current.
     */
    private Model model;

    private ObjectAnimator rotateAnimator;
    /**
     * Created by startPolling and shut down in requestClose when a full-mode recording stops.
     */
    private ScheduledExecutorService executor;

    /**
     * The animated values: scale widens the bar, rotation turns the edit bitmap, and expand grows
     * the save hint. lastRotation is the angle at the last redraw.
     */
    private float scale,
            rotation,
            expand,
            lastRotation;
    /**
     * Save progress runs from 0 to 101; drawProgress draws nothing at 0 or 101.
     */
    private int progress;

    /**
     * Seconds counted by the polling task; both the timer text and the reported duration come from
     * it.
     */
    private int ticks = 0;

    /**
     * finished switches drawing to the stopped layout, stopped makes requestClose ignore taps, and
     * textReady records that the wider layout was already requested.
     */
    private boolean finished,
            stopped,
            textReady;

    /**
     * Fixed at construction; it selects the menu-and-spinner layout instead of the timer layout.
     */
    private final boolean compact;

    SuspensionView(Context context, Model model, boolean compact) {
        super(context);
        this.compact = compact;
        this.model = model;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
    }

    private void playSequence() {
        // The three animators run one after another, one second each. First progress goes from 0
        // to 101, then scale from 0 to moreRect.bottom. Last, expand goes from 0 up to padding and
        // on to -1, which setExpand treats as the end.
        model.drawing.animator
                .playSequentially(
                        ObjectAnimator
                                .ofInt(this, "progress", 0, 101)
                                .setDuration(1000 * 1),
                        ObjectAnimator
                                .ofFloat(this, "scale", 0, model.dimens.moreRect.bottom)
                                .setDuration(1000 * 1),
                        ObjectAnimator
                                .ofFloat(this, "expand", 0, model.dimens.padding, -1)
                                .setDuration(1000 * 1));
        model.drawing.animator.start();
    }

    /**
     * Starts a new count: it clears finished and the ticks, relayouts with the current text, and
     * starts a fresh ticker.
     */
    public void reset() {
        finished = false;
        ticks = 0;
        requestLayout();
        startPolling();
    }

    public void startRotate() {
        stopped = false;
        // The property name rotate binds to setRotate. A linear 0 to 360 sweep over two seconds,
        // restarted forever, gives a steady spin until it is cancelled.
        rotateAnimator = ObjectAnimator
                .ofFloat(this, "rotate", 0, 360)
                .setDuration(2000);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnimator.start();
    }

    public void startPolling() {
        // Every call creates a new executor; requestClose is where one is shut down.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The text is formatted before ticks is incremented, so the first run at time 0
                // shows zero seconds.
                model.drawing.text = RecordController.getInstance()
                        .recordStorage.formatDuration((long) ticks * 1000);

                // Once the formatted time grows past five characters, a relayout is posted to the
                // controller, because this task runs off the UI thread. textReady limits this to a
                // single request.
                if (model.drawing.text.length() > 5 && !textReady) {
                    RecordController.getInstance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestLayout();
                            textReady = true;
                        }
                    }, 0L);
                }

                ticks++;

                if (!finished) {
                    // postInvalidate requests a redraw from the scheduler thread; redraws stop
                    // once finished is set.
                    postInvalidate();
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The background pill spans from padding to width and height, leaving a padding margin on
        // the top and left of the measured size.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor((getResources().getColor(ResUtil.colorId("m4399_ope_record_rect_bg"))));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(model.dimens.padding, model.dimens.padding,
                    model.dimens.width, model.dimens.height,
                    model.dimens.cornerRadius, model.dimens.cornerRadius, paint);
        }

        int icon = 0;
        // Compact mode draws the menu icon plus either the spinner or the save animation. Full
        // mode draws either the stop and menu icons, or the timer text with the record icon.
        if (compact) {
            model.drawing.icons[2].draw(canvas);
            drawContent(canvas);
        } else {
            if (finished) {
                icon = 1;
                model.drawing.icons[2].draw(canvas);
            } else {
                paint.getFontMetrics(model.drawing.fontMetrics);
                paint.setColor(Color.WHITE);
                paint.setTextSize(model.dimens.textSize);
                // Half of descent plus ascent is negative, so subtracting it moves the baseline
                // down until the text is centred vertically.
                float yOffset = (model.drawing.fontMetrics.descent + model.drawing.fontMetrics.ascent) / 2;

                if (ticks == 1) {
                    invalidate();
                }
                final String text = model.drawing.text;
                // With centre-aligned paint, x is the text's centre. It is 31dp for text longer
                // than five characters, matching the wider 84dp layout, and 26dp otherwise.
                canvas.drawText(text, text.length() > 5 ? ResUtil.dpToPx(31) : ResUtil.dpToPx(26),
                        ((model.dimens.height + model.dimens.padding) >> 1) - yOffset, paint);

                // The record icon sits at the right, vertically centred. With width 74dp, icon
                // 28dp, height 36dp and padding 4dp, the bounds come to 46, 8, 70, 32 dp.
                model.drawing.icons[0].setBounds(
                        model.dimens.width - model.dimens.iconSize,
                        (model.dimens.height - model.dimens.iconSize) / 2 + model.dimens.padding,
                        model.dimens.width - model.dimens.padding,
                        (model.dimens.height + model.dimens.iconSize) / 2);
            }

            // icon is 1 (stop) once finished, otherwise 0 (record).
            model.drawing.icons[icon].draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Finished and compact layouts are 68dp wide. The timer layout is 74dp, or maxWidth (84dp)
        // once the text is longer than five characters. Padding is added once to each dimension.
        if (finished || compact) {
            model.dimens.width = ResUtil.dpToPx(68);
        } else {
            model.dimens.width = model.drawing.text.length() > 5 ?
                    model.dimens.maxWidth : ResUtil.dpToPx(74);
        }
        setMeasuredDimension(model.dimens.width + model.dimens.padding,
                model.dimens.height + model.dimens.padding);
    }

    @Keep
    public void setExpand(float expand) {
        this.expand = expand;

        // -1 is the last keyframe of the expand animation and marks the end of the save sequence.
        if (expand == -1) {
            finished = false;
            rotateAnimator.cancel();
        }
        invalidate();
    }

    @Keep
    public void setProgress(int value) {
        this.progress = value;
        invalidate();
    }

    @Keep
    public void setRotate(float rotation) {
        this.rotation = rotation;
        // Skip redraws for small steps within one turn
        if (rotation == 0 || lastRotation <= 0
                || lastRotation >= 335 || lastRotation + 20 < rotation) {
            // For example, with lastRotation at 40, a value of 55 is skipped and 61 redraws. At
            // 335 or more every step redraws, so the wrap back to 0 is picked up.
            lastRotation = rotation;
            invalidate();
        }
    }

    @Keep
    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }

    private void drawSaveHint(Canvas canvas) {
        // The hint is drawn only while expand is between its first and last keyframes. On the
        // first such frame, a bar at full scale is reset to 0 so drawBar stops showing it.
        if (expand != 0 && expand != -1) {
            if (scale == model.dimens.moreRect.bottom) {
                scale = 0;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(getResources().getColor(ResUtil.colorId("m4399_color_primary")));
                // The primary-coloured pill grows outward by expand on every side, and the text
                // size below grows by the same amount.
                canvas.drawRoundRect(model.dimens.padding - expand,
                        model.dimens.padding - expand,
                        model.dimens.width + expand,
                        model.dimens.height + expand,
                        model.dimens.cornerRadius, model.dimens.cornerRadius,
                        paint);
            }

            paint.setColor(Color.WHITE);
            paint.setTextSize(model.dimens.textSize + expand);
            paint.getFontMetrics(model.drawing.fontMetrics);
            final float yOffset = (model.drawing.fontMetrics.descent + model.drawing.fontMetrics.ascent) / 2;
            // Shifting right by one halves each total, which puts the text at the centre of the
            // measured view.
            canvas.drawText(ResUtil.getString(ResUtil.stringId("m4399_record_suspension_dialog_anim_save")),
                    ((model.dimens.width + model.dimens.padding)) >> 1,
                    ((model.dimens.height + model.dimens.padding) >> 1) - yOffset, paint);
        }
    }

    private void drawProgress(Canvas canvas) {
        // For example, progress 50 draws a white arc of 180 degrees starting at 90, the bottom of
        // the circle, labelled 50%.
        if (progress != 0 && progress != 101) {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(ResUtil.dpToPx(2));
            paint.setColor(getResources().getColor(ResUtil.colorId("m4399_color_primary")));
            // Half of progressRect's width (32dp as built by createView), truncated to whole
            // pixels.
            float radius = (int) ((model.dimens.progressRect.right - model.dimens.progressRect.left) / 2.0f);
            canvas.drawCircle(model.dimens.progressRect.left + radius,
                    (model.dimens.height + model.dimens.padding) >> 1,
                    radius, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(ResUtil.colorId("m4399_ope_color_ffffff")));
            canvas.drawArc(model.dimens.progressRect, 90, progress * 360.f / 100, false, paint);

            String text = progress * 100 / 100 + "%";
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0f);
            // Nine times the pixel size of one sp, giving a 9sp label.
            paint.setTextSize(9 * model.dimens.density);
            paint.getFontMetrics(model.drawing.fontMetrics);
            float offset = (model.drawing.fontMetrics.descent
                    + model.drawing.fontMetrics.ascent) / 2;
            canvas.drawText(text, model.dimens.progressRect.left + radius,
                    model.dimens.progressRect.top + radius - offset, paint);
        }
    }

    private void drawBar(Canvas canvas) {
        // The bar extends leftwards from progressRect by scale pixels, reaching moreRect.bottom at
        // the end of its animator.
        if (scale != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor((getResources().getColor(ResUtil.colorId("m4399_color_primary"))));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(model.dimens.progressRect.left - scale,
                        model.dimens.progressRect.top,
                        model.dimens.progressRect.right, model.dimens.progressRect.bottom,
                        model.dimens.cornerRadius, model.dimens.cornerRadius, paint);
            }
        }
    }

    private void drawIcon(Canvas canvas) {
        // Rotates the bitmap about (iconRadius, iconRadius), half its width, then moves it to
        // stopRect's top-left, so it spins in place.
        model.drawing.rotateMatrix.setRotate(this.rotation,
                model.dimens.iconRadius, model.dimens.iconRadius);
        model.drawing.rotateMatrix.postTranslate(
                model.dimens.stopRect.left, model.dimens.stopRect.top);
        canvas.drawBitmap(model.drawing.editIcon, model.drawing.rotateMatrix, null);
    }

    private void drawContent(Canvas canvas) {
        // In compact mode finished means the save sequence is playing; before that the spinner is
        // drawn.
        if (finished) {
            drawProgress(canvas);
            drawBar(canvas);
            drawSaveHint(canvas);
        } else {
            drawIcon(canvas);
        }
    }

    public SuspensionWindow createView() {
        final Context context = AccountProvider.getInstance().getContext();
        // A fresh model replaces the current one, and the returned window gets the same instance,
        // so both read the same sizes.
        model = new Model();
        // density holds the pixel size of one sp, so textSize below is 12sp in pixels.
        model.dimens.density = android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_SP, 1, context.getResources().getDisplayMetrics());
        model.dimens.textSize = 12 * model.dimens.density;
        paint.setTextSize(model.dimens.textSize);

        model.dimens.width = ResUtil.dpToPx(74);
        model.dimens.height = ResUtil.dpToPx(36);
        model.dimens.cornerRadius = ResUtil.dpToPx(24);
        model.dimens.iconSize = ResUtil.dpToPx(28);
        model.dimens.padding = ResUtil.dpToPx(4);

        // The menu and stop icons sit in 24dp squares at 10dp and 40dp from the left. progressRect
        // spans 36 to 68 dp across and 4 to 36 dp down.
        model.dimens.moreRect = new Rect(ResUtil.dpToPx(10), ResUtil.dpToPx(8),
                ResUtil.dpToPx(34), ResUtil.dpToPx(32));
        model.dimens.stopRect = new Rect(ResUtil.dpToPx(40), ResUtil.dpToPx(8),
                ResUtil.dpToPx(64), ResUtil.dpToPx(32));

        final Rect rect = new Rect(ResUtil.dpToPx(36), ResUtil.dpToPx(4),
                ResUtil.dpToPx(68), ResUtil.dpToPx(36));
        model.dimens.progressRect = new RectF(rect);

        final Drawable record = ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_edit_run"));
        final Drawable stop = ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_edit_stop"));
        final Drawable more = ResUtil.getDrawable(ResUtil.drawableId("m4399_record_sus_menu_more"));
        // onDraw depends on this order: 0 is record, 1 is stop, 2 is menu.
        model.drawing.icons = new Drawable[]{record, stop, more};
        model.drawing.icons[1].setBounds(model.dimens.stopRect);
        model.drawing.icons[2].setBounds(model.dimens.moreRect);

        model.drawing.editIcon = BitmapFactory.decodeResource(getResources(), ResUtil.drawableId("m4399_record_sus_edit"));
        // drawIcon uses this as the rotation pivot.
        model.dimens.iconRadius = model.drawing.editIcon.getWidth() / 2;

        return new SuspensionWindow(context, model, compact);
    }

    /**
     * Returns early once the finish sequence has begun. The result codes passed to the callback
     * are ACTION_START = tap on the left half (menu) while finished or compact, ACTION_FAIL =
     * compact stop that starts the save animation, ACTION_SUCCESS = full-mode stop carrying the
     * timer text, ACTION_RESET = not recording.
     */
    public void requestClose(int currentX, ResultCallback<Void> callback) {
        if (stopped) {
            return;
        }

        // For example, with the 68dp width of these layouts, a tap under x = 34dp counts as the
        // menu side.
        boolean menuTapped = (finished || compact) && currentX < model.dimens.width / 2;
        RecordController controller = RecordController.getInstance();
        if (menuTapped) {
            // The compact flag travels as the result's text.
            callback.onResult(new AlResult<>(SuspensionManager.ACTION_START, true, String.valueOf(compact)));
            if (compact) {
                // Compact mode also stops the spinner when the menu opens.
                rotateAnimator.cancel();
            }
            return;
        }

        if (compact) {
            // Only while recording, and only once, because finished gates a repeat call.
            if (!finished && controller.getState() == RecordController.STATE_RECORDING) {
                // The result of createVideoFile(false) is passed as the payload before the save
                // animation starts.
                callback.onResult(new AlResult<>(SuspensionManager.ACTION_FAIL, true,
                        controller.recordStorage.createVideoFile(false)));
                finished = true;
                // stopped then makes every later tap return early, including menu taps, until
                // startRotate clears it.
                stopped = true;
                playSequence();
            }
        } else if (controller.getState() == RecordController.STATE_RECORDING) {
            finished = true;
            // The relayout shrinks the view to the 68dp finished width.
            requestLayout();
            callback.onResult(new AlResult<>(SuspensionManager.ACTION_SUCCESS, true, model.drawing.text));
            // After shutdownNow no further ticks are scheduled, so the reported duration is ticks
            // in milliseconds; for example, 90 ticks report 90000.
            executor.shutdownNow();
            executor = null;
            JSONObject action = new JSONObject();
            try {
                long duration = (long) ticks * 1000;
                action.put("duration", duration);
                // The duration goes into a JSON object that is passed to Stats.report as a string.
                Stats.report(76, String.valueOf(action));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callback.onResult(new AlResult<>(SuspensionManager.ACTION_RESET, true, ""));
        }
    }

    /**
     * Shared by this view and the window from createView; createView fills its fields and
     * onMeasure rewrites width.
     */
    static class Model {
        final Dimens dimens = new Dimens();
        final Drawing drawing = new Drawing();

        static class Dimens {
            /**
             * maxWidth is the 84dp timer width used once the text exceeds five characters; every
             * onMeasure rewrites width.
             */
            int width,
                    maxWidth = ResUtil.dpToPx(84),
                    height,
                    padding,

                    iconSize,
                    iconRadius,

                    cornerRadius;

            float textSize, density;

            RectF progressRect;

            Rect stopRect;
            Rect moreRect;
        }

        static class Drawing {
            /**
             * Starts empty, so the first measure picks the 74dp width.
             */
            String text = "";
            Drawable[] icons;

            Bitmap editIcon;

            /**
             * These scratch objects are reused on every frame instead of being allocated in
             * onDraw.
             */
            Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
            Matrix rotateMatrix = new Matrix();
            /**
             * Holds the save sequence that playSequence builds and starts.
             */
            AnimatorSet animator = new AnimatorSet();
        }
    }
}
