/*
 * Custom view that draws text marked up with a small tag set (coloured font, bold, links, font
 * size, br) one character at a time. It justifies wrapped lines and reports taps on link
 * characters. setText runs parseText, which turns the string into a flat cells list. onMeasure
 * then runs measureContentHeight to measure each cell and group the cells into lines, and
 * measureContentWidth to size the view from those lines. onDraw paints each line and records every
 * cell's hit box, which onTouchEvent tests on a quick tap to pass the cell's href to the listener
 * set by setOnALabelClick.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {
    /**
     * Alternatives in order are: coloured font (groups 1–2), bold around coloured font (3–4), bold
     * (5, may be empty), link (6–7), link with inline colour (8–10), self-closing font size (11),
     * and br with no group. Every content group uses \S, so a tag whose content holds whitespace
     * never matches, and its characters are drawn literally as plain text.
     */
    private static final String TAG_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>|"
            + "<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|<b\\s*?>(\\S*?)</b\\s*?>|"
            + "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|"
            + "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|<br\\s*?/\\s*?>";

    private String text = "";
    private float textSize;
    private int textColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baseline y of each line from the latest onDraw. drawLine reads the previous line's entry to
     * build the vertical hit range.
     */
    private final ArrayList<Float> lineBaselines = new ArrayList<>();
    private float horizontalPadding;
    private float verticalPadding;
    /**
     * Rebuilt by measureContentHeight on every measure pass. onDraw and measureContentWidth only
     * read it.
     */
    private final List<TextLine> lines = new ArrayList<>();
    private float lineHeight;
    private float lineSpacing;

    /**
     * Pixels per 1 sp and per 1 dp. Every size setter multiplies its argument by one of these.
     */
    private final float spUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    private final float dpUnit = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

    /**
     * One cell per character, produced by parseText. Measuring fills the widths, drawing fills the
     * hit ranges, and touch handling reads both.
     */
    private final List<CharCell> cells = new ArrayList<>();
    private ResultCallback<String> clickListener;
    /**
     * Time of the last ACTION_DOWN, used to tell a quick tap from a long press.
     */
    private long lastDownTime;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    /**
     * 设置行间距 可以是负值
     *
     * @param dpValue dp值
     */
    private void setLineSpacing(float dpValue) {
        lineSpacing = dpValue * dpUnit;
    }

    private void init() {
        // Defaults are 13 sp text, zero padding, line spacing of a tenth of the text size, and
        // black. Parsing and font metrics run on the empty text so every field has a value before
        // the first setLabel.
        textSize = 13f * spUnit;
        horizontalPadding = verticalPadding = 0f * dpUnit;
        lineSpacing = textSize * 0.1f;
        textColor = Color.BLACK;
        text = "";

        parseText();
        updateFontMetrics();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    private void setTextSizeScaled(float spValue) {
        textSize = spValue * spUnit;
        paint.setTextSize(textSize);
    }

    public void setHorizontalPadding(float dpValue) {
        horizontalPadding = dpValue * dpUnit;
    }

    public void setVerticalPadding(float dpValue) {
        verticalPadding = dpValue * dpUnit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // The first baseline sits one text size below the top padding. Each next line moves down
        // by lineHeight plus lineSpacing.
        float baseline = verticalPadding + textSize;
        lineBaselines.clear();
        for (int i = 0; i < lines.size(); i++) {
            drawLine(canvas, lines.get(i), baseline, i);
            // Added after drawLine, so when line i is drawn, entry i-1 already exists.
            lineBaselines.add(baseline);
            baseline += lineHeight + lineSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Must run first: it rebuilds lines, which measureContentWidth then reads.
        float height = measureContentHeight(width);
        // Both specs are EXACTLY, so the parent's mode is ignored. The width becomes the widest
        // line and the height the computed text height, each truncated to int.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) measureContentWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                // Returning true for DOWN keeps the following UP coming to this view.
                performClick();
                break;
            case MotionEvent.ACTION_UP:
                // Only a release within 500 ms of the press counts as a tap on a link.
                if (System.currentTimeMillis() - lastDownTime <= 500) {
                    float x = event.getX();
                    float y = event.getY();
                    for (CharCell cell : cells) {
                        // Ranges stay null until the cell has been drawn once.
                        if (cell.xRange == null || cell.yRange == null) {
                            continue;
                        }
                        if (isWithin(x, cell.xRange[0], cell.xRange[1])
                                && isWithin(y, cell.yRange[0], cell.yRange[1])
                                && !TextUtils.isEmpty(cell.href) && clickListener != null) {
                            clickListener.onResult(new AlResult<>(AlResult.OK, cell.href));
                            return false; // 点到了即返回
                        }
                    }
                }
                break;
        }
        return true;
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnALabelClick(ResultCallback<String> clickListener) {
        this.clickListener = clickListener;
    }

    private void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
    }

    private void updateFontMetrics() {
        paint.setTextSize(textSize);
        // Line height comes from the bold face's metrics (bottom minus top) at the current size,
        // and is used for every line whether its characters are bold or not.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * A line's width is its character widths, plus its spacing after every character, plus both
     * paddings; the largest line wins. A wrapped line sums to the width it was wrapped at, e.g.
     * three 30 px characters with spacing 10/3 fill 100 px. measureContentHeight always adds a
     * final line, so Collections.max gets at least one value.
     */
    private float measureContentWidth() {
        ArrayList<Float> lineWidths = new ArrayList<>();
        for (TextLine line : lines) {
            float lineWidth = 2 * horizontalPadding;
            for (CharCell cell : line.cells) {
                lineWidth += cell.width + line.spacing;
            }
            lineWidths.add(lineWidth);
        }
        return Collections.max(lineWidths);
    }

    private void setText(String text) {
        // Null keeps the current text. Empty text parses to no cells.
        if (text == null) {
            return;
        }
        this.text = text;
        parseText();
        updateFontMetrics();
        requestLayout();
    }

    /**
     * Inclusive range test. With lower 10 and upper 20, value 15 gives max 15 and min 15 (true);
     * value 25 gives max 25 and min 20 (false).
     */
    public boolean isWithin(float value, float lower, float upper) {
        return Math.max(lower, value) == Math.min(value, upper);
    }

    /**
     * color is a resource id resolved by ResUtil. Spacing and size are set before setText so
     * parsing and metrics use them, though a size tag inside content overrides the size. Empty
     * content hides the view with GONE.
     */
    public void setLabel(String content, int color, float lineSpace, int fontSize) {
        setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
        setTextColor(ResUtil.color(color));
        setLineSpacing(lineSpace);
        setTextSizeScaled(fontSize);
        setText(content);
    }

    /**
     * Same steps as setLabel, plus invalidate, so the view redraws even when its measured size
     * does not change.
     */
    public void setLabelAndRedraw(String content, int color, float lineSpace, int fontSize) {
        setVisibility(TextUtils.isEmpty(content) ? GONE : VISIBLE);
        setTextColor(ResUtil.color(color));
        setLineSpacing(lineSpace);
        setTextSizeScaled(fontSize);
        setText(content);
        invalidate();
    }

    private void drawLine(Canvas canvas, TextLine line, float baseline, int index) {
        float start = horizontalPadding;
        int length = line.cells.length;
        for (int i = 0; i < length; i++) {
            CharCell cell = line.cells[i];
            Typeface typeface = cell.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(cell.color);
            canvas.drawText(cell.text, start, baseline, paint);
            // The hit box spans the glyph plus its trailing spacing, so neighbouring cells touch
            // without gaps.
            cell.xRange = new float[]{start, start + cell.width + line.spacing};
            // Vertically, the first line covers from the view's top to its baseline. Each later
            // line covers from the previous baseline to its own.
            cell.yRange = index == 0 ? new float[]{0, baseline} : new float[]{lineBaselines.get(index - 1), baseline};
            start += cell.width + line.spacing;
        }
    }

    /**
     * Greedy wrap: measured character widths are summed, and when a character overflows, the line
     * is closed without it and justified. This also stores each cell's width for drawing. A final
     * line with zero spacing is always added, so last lines stay left-aligned. It returns lines ×
     * lineHeight, plus spacing between lines, plus both vertical paddings; e.g. 3 lines of 20 px
     * with spacing 2 and no padding give 64.
     */
    private float measureContentHeight(float parentWidth) {
        // Split parsed cells into lines.
        lines.clear();
        // Available width excludes both horizontal paddings.
        float maxLineWidth = parentWidth - 2 * horizontalPadding;
        float lineWidth = 0f;
        int lineIndex = 0;
        int lineBeginIndex = 0;
        for (int i = 0; i < cells.size(); i++) {
            CharCell cell = cells.get(i);
            if (cell.lineBreak) {
                // Explicit line break.
                lines.add(createLine(lineBeginIndex, i, 0f));
                // The break cell itself belongs to no line: the line ends before i, and the next
                // line starts after it.
                lineBeginIndex = i + 1;
                lineIndex++;

                lineWidth = 0;
            } else {
                // Measure with the cell's own face so bold characters get their wider advance.
                if (cell.bold) {
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    paint.setTypeface(Typeface.DEFAULT);
                }
                float charWidth = paint.measureText(cell.text);
                cell.width = charWidth; // Save width to cell for drawing.

                lineWidth += charWidth;
                if (lineWidth > maxLineWidth) {
                    // Line break, spreading the remaining space over the chars of the line.
                    float remainingSpace = maxLineWidth - lineWidth + charWidth;
                    // Example: with max 100 and 30 px characters, the fourth character brings the
                    // sum to 120. That leaves 100 - 120 + 30 = 10 px, spread as 10/3 after each of
                    // the three characters that stay.
                    float charSpacing = remainingSpace / (i - lineBeginIndex);
                    lines.add(createLine(lineBeginIndex, i, charSpacing));
                    // The current char begins the next line.
                    lineBeginIndex = i;
                    lineIndex++;

                    // The overflowing character starts the new line's running width.
                    lineWidth = cell.width;
                }
            }
        }
        // Line break for the last line.
        lines.add(createLine(lineBeginIndex, cells.size(), 0f));

        // Calculate the view height, lineIndex for line changes, lines counts are lineIndex + 1.
        return (lineIndex + 1) * lineHeight + lineSpacing * lineIndex + 2 * verticalPadding;
    }

    /**
     * Create a line from line begin index(included) to line end index(excluded).
     *
     * @param lineBegin Line begin index included.
     * @param lineEnd   Line end index excluded.
     * @param spacing   Char spacing.
     */
    private TextLine createLine(int lineBegin, int lineEnd, float spacing) {
        TextLine line = new TextLine();
        line.cells = new CharCell[lineEnd - lineBegin];
        line.spacing = spacing;
        for (int i = lineBegin; i < lineEnd; i++) {
            // Cells are shared by reference, so widths and hit ranges written later are visible
            // through both lists.
            line.cells[i - lineBegin] = cells.get(i);
        }
        return line;
    }

    /**
     * Parse the supported tags and split the text into char cells for drawing.
     */
    private void parseText() {
        // Two passes. First, every tag match is collected with its attributes. Then the text is
        // walked, emitting one default-styled cell per plain character and styled cells for each
        // tag's content.
        cells.clear();

        Pattern pat = Pattern.compile(TAG_PATTERN);
        List<TagMatch> tagMatches = new ArrayList<>();
        Matcher matcher = pat.matcher(text);
        while (matcher.find()) {
            TagMatch match = new TagMatch();
            match.rawTag = matcher.group(0);
            if (matcher.group(1) != null) {
                // Color.parseColor throws IllegalArgumentException on an unknown colour, and that
                // exception propagates out of parsing.
                match.color = Color.parseColor(matcher.group(1));
                match.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                match.color = Color.parseColor(matcher.group(3));
                match.text = matcher.group(4);
                match.bold = true;
            } else if (matcher.group(5) != null) {
                match.text = matcher.group(5);
                match.bold = true;
                match.color = textColor;
            } else if (matcher.group(6) != null) {
                match.href = matcher.group(6);
                match.text = matcher.group(7);
                match.color = textColor;
            } else if (matcher.group(8) != null) {
                match.href = matcher.group(8);
                match.color = Color.parseColor(matcher.group(9));
                match.text = matcher.group(10);
            } else if (matcher.group(11) != null) {
                // A size tag changes the text size of the whole view immediately, not only of
                // later characters. An unparsable value falls back to 13 sp.
                float size = 13f;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                setTextSizeScaled(size);
                match.text = "";
            } else {
                // A br tag, which the cell loop below turns into a line break by its raw tag.
                match.text = "enter";
            }
            tagMatches.add(match);
        }

        int index = 0;
        for (TagMatch tm : tagMatches) {
            // Matches arrive in text order without overlap, so searching from index finds this
            // tag's own start.
            int pos = text.indexOf(tm.rawTag, index);
            while (index < pos) {
                CharCell cc = new CharCell(textColor);
                cc.text = String.valueOf(text.charAt(index));
                cells.add(cc);
                index++;
            }
            // Checked before the br case, so a br tag needs its non-empty placeholder to reach the
            // line-break branch. Size tags and empty bold tags each leave one zero-width empty
            // cell.
            if (tm.text.isEmpty()) {
                CharCell cc = new CharCell(textColor);
                cc.text = "";
                cells.add(cc);
            } else if (tm.rawTag.startsWith("<br")) {
                CharCell cc = new CharCell(textColor);
                cc.text = "";
                cc.lineBreak = true;
                cells.add(cc);
            } else {
                for (char ch : tm.text.toCharArray()) {
                    CharCell cc = new CharCell(textColor);
                    cc.text = String.valueOf(ch);
                    cc.color = tm.color;
                    cc.bold = tm.bold;
                    cc.href = tm.href;
                    cells.add(cc);
                }
            }
            // Continue scanning right after the raw tag.
            index = pos + tm.rawTag.length();
        }

        // Plain characters after the last tag.
        while (index < text.length()) {
            CharCell cc = new CharCell(textColor);
            cc.text = String.valueOf(text.charAt(index));
            cells.add(cc);
            index++;
        }
    }

    /**
     * Attributes of one regex match. bold and href stay unset for tags that don't carry them.
     */
    private static class TagMatch {
        String rawTag;
        String text;
        int color;
        boolean bold;
        String href;
    }

    /**
     * spacing is added after every character of the line, and is non-zero only for lines ended by
     * wrapping.
     */
    private static class TextLine {
        CharCell[] cells;
        float spacing;
    }

    /**
     * width is filled while measuring and the ranges while drawing. lineBreak cells never end up
     * inside a line.
     */
    private static class CharCell {
        String text;
        int color;
        float width;
        boolean bold;
        String href;
        boolean lineBreak;
        float[] xRange;
        float[] yRange;

        CharCell(int color) {
            this.color = color;
        }
    }

}
