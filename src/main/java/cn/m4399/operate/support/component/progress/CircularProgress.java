/*
 * Draws a round-capped arc whose start angle a linear animator sweeps from 0 to 360 every second,
 * repeating without end. Each frame stores the angle and invalidates the drawable, so draw
 * repaints at the new angle. attach builds one with a width in dp, sets it on an ImageView and
 * starts it; visibility changes start or cancel the same animator.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtil;

/**
 * A turning arc that shows something is loading.
 */
public class CircularProgress extends Drawable implements Animatable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * The one animator that start, stop and setVisible share; its value is the arc's start angle
     * in degrees.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float angle;

    private CircularProgress(int color, float strokeWidth) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Kept for draw; invalidateSelf asks the view that holds this drawable to repaint.
                angle = (Float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    /**
     * Shows a turning arc in the image view.
     *
     * @param color       the arc's colour value
     * @param strokeWidth the arc's width in dp
     */
    public static CircularProgress attach(ImageView view, int color, int strokeWidth) {
        CircularProgress progress = new CircularProgress(color, ResUtil.dpToPx(strokeWidth));
        view.setImageDrawable(progress);
        progress.start();
        return progress;
    }

    @Override
    public void draw(Canvas canvas) {
        // A stroke is centred on its path, so the oval is pulled in by half the width to stay
        // inside the bounds; 48 px bounds and a 6 px stroke give a 42 px oval inset 3 px per side.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(getBounds());
        bounds.inset(inset, inset);
        // Sweeps 270 degrees from the animated angle, leaving a 90 degree gap; false means no
        // lines back to the centre.
        canvas.drawArc(bounds, angle, 270, false, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Turns only while the image view shows it.
     */
    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (visible) {
            start();
        } else {
            stop();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public void stop() {
        animator.cancel();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }
}
