/*
 * Custom view that draws one of two logo drawables at a fixed square size, shifted and rotated by
 * a progress value in one of four directions, with an optional dot. LoadingViewBuilder fills a
 * fresh LoadingStyle with density-scaled defaults, optional setters change it, and build() passes
 * it to a LoadingPopup. updateProgress stores rotation and progress, and onDraw turns them into a
 * canvas rotate and translate. The setters redraw only when their value changes.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.ResUtil;

/**
 * A round logo icon that can slide and rotate by progress, with an optional dot (red unless the
 * builder sets its colour) near its top-left edge.
 */
@SuppressLint("ViewConstructor")
class LoadingView extends View {

    /**
     * Direction modes read by onDraw; only UP, LEFT and RIGHT rotate, and any other value, such as
     * DOWN, only shifts downward.
     */
    static final int MODE_LEFT = 1;
    static final int MODE_RIGHT = 2;
    static final int MODE_UP = 3;
    static final int MODE_DOWN = 4;

    /**
     * Cosine of 45°, used to put the dot on the icon's top-left diagonal.
     */
    private static final float SQRT_HALF = 0.70710677F;

    final LoadingStyle style;
    int direction = MODE_LEFT;
    static final float MIN_PROGRESS = 0F;
    private float progress;
    private boolean reversed;
    private boolean showDot;
    private boolean selected;
    private final Paint paint;
    private int rotation;
    /**
     * 0–255 opacity applied to the drawable on every draw.
     */
    private int alpha = 255;

    LoadingView(Context context, LoadingStyle style) {
        super(context);

        this.style = style;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    static LoadingViewBuilder builder(Context ctx) {
        return new LoadingViewBuilder(ctx);
    }

    void setIconAlpha(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    void setHighlighted(boolean highlighted) {
        if (highlighted != selected) {
            selected = highlighted;
            invalidate();
        }
    }

    void setShowDot(boolean showDot) {
        if (this.showDot != showDot) {
            this.showDot = showDot;
            invalidate();
        }
    }

    public int getSize() {
        return style.dimens.size;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shift example with size 120 px (half 60) and progress 0.5 in MODE_LEFT: the canvas
        // rotates about (30, 60) and moves 30 px left; at progress 1 it moves a full half-size
        // off.
        int size = style.dimens.size;
        int half = size / 2;
        int dotRadius = style.dimens.dotRadius;

        // 处理圆的路径移动。
        if (progress > MIN_PROGRESS) {
            if (direction == MODE_UP) {
                canvas.rotate(rotation, half, half * (1 - progress));
                canvas.translate(0, -half * progress);
            } else if (direction == MODE_LEFT) {
                canvas.rotate(rotation, half * (1 - progress), half);
                canvas.translate(-half * progress, 0);
            } else if (direction == MODE_RIGHT) {
                canvas.rotate(rotation, half * (1 + progress), half);
                canvas.translate(half * progress, 0);
            } else {
                canvas.translate(0, half * progress);
            }
        }

        // Index 1 when highlighted, so the style's drawable array must hold at least two entries.
        final Drawable drawable = style.drawables.drawables[selected ? 1 : 0];
        drawable.setBounds(0, 0, size, size);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);

        if (showDot) {
            paint.setColor(style.dimens.dotColor);

            // Centres the dot on the 45° line so it touches the circle's edge from inside, e.g.
            // half 60 and radius 8 give x = y ≈ 60 − 0.707 × 52 ≈ 23.2.
            float x = half - SQRT_HALF * (half - dotRadius);
            float y = x;

            if (reversed && direction == MODE_LEFT) {
                // Reversed LEFT moves the dot's x with progress: at 0 it matches the default left
                // position, and at 1 it becomes half + 0.707 × (half − radius), the mirrored
                // right-hand spot.
                x = half + SQRT_HALF * (dotRadius - half + (half - dotRadius) * 2 * progress);
            } else if (reversed && direction == MODE_UP) {
                y = half + SQRT_HALF * (dotRadius - half + (half - dotRadius) * 2 * progress);
            }

            canvas.drawCircle(x, y, dotRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = style.dimens.size;
        setMeasuredDimension(size, size);
    }

    void updateProgress(int rotation, float progress) {
        // An unchanged progress returns early, so a new rotation alone is neither stored nor
        // redrawn.
        if (progress == this.progress) {
            return;
        }

        reversed = false;
        this.progress = progress;
        if (rotation != this.rotation) {
            this.rotation = rotation;
        }

        // A negative progress is stored but not redrawn, and onDraw applies no movement until
        // progress is above 0.
        if (progress >= MIN_PROGRESS) {
            invalidate();
        }
    }

    /**
     * Each builder owns one new LoadingStyle; defaults are applied in the constructor, the setters
     * overwrite fields, and build hands that same style object to LoadingPopup.
     */
    static class LoadingViewBuilder {

        private final LoadingStyle style;
        private final Context context;

        private void applyDefaults() {
            // Pixels per dp and per sp for this display; at a density of 2 the defaults give a 120
            // px icon and an 8 px dot radius.
            final float pxPerDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, context.getResources().getDisplayMetrics());
            final float pxPerSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, context.getResources().getDisplayMetrics());

            final LoadingStyle.StyleDimens dimens = style.dimens;

            dimens.size = (int) (60 * pxPerDp);
            dimens.textSize = (int) (9 * pxPerSp);

            dimens.dotRadius = (int) (4 * pxPerDp);
            dimens.dotColor = Color.RED;

            // The first drawable is the normal icon and the second is the one shown when
            // highlighted.
            Drawable[] drawables = {
                    ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_one_normal")),
                    ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_one_hide"))
            };

            style.drawables.drawables = drawables;
        }

        LoadingViewBuilder setDotColor(int color) {
            style.dimens.dotColor = color;

            return this;
        }

        private LoadingViewBuilder(Context context) {
            this.context = context;
            this.style = new LoadingStyle();

            applyDefaults();
        }

        public LoadingPopup build() {
            return new LoadingPopup(context, style);
        }

        /**
         * Index 1 to 3 picks another normal/highlight pair; any other index keeps the current
         * pair.
         */
        LoadingViewBuilder setLogoStyle(int index) {
            Drawable[] drawables;
            if (index == 1) {
                drawables = new Drawable[]{
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_two_normal")),
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_two_hide"))
                };
            } else if (index == 2) {
                drawables = new Drawable[]{
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_three_normal")),
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_two_hide"))
                };
            } else if (index == 3) {
                drawables = new Drawable[]{
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_four_normal")),
                        ResUtil.getDrawable(ResUtil.getDrawableId("m4399_ope_pop_logo_one_hide"))
                };
            } else {
                drawables = style.drawables.drawables;
            }
            style.drawables.drawables = drawables;

            return this;
        }
    }

    static class LoadingStyle {
        final StyleDimens dimens = new StyleDimens();
        final DrawableHolder drawables = new DrawableHolder();

        class StyleDimens {
            int size;
            int textSize;
            int dotRadius;
            int dotColor;
        }

        class DrawableHolder {
            Drawable[] drawables;
        }
    }
}
