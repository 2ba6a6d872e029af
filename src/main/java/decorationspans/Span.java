/*
 * Draws a day's list of SpanInfo lines into a cell rectangle. One 10sp anti-aliased paint with
 * centred alignment is reused for every line, and a 1dp gap both insets the rects and spaces the
 * lines apart.
 */
package decorationspans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import java.util.List;

/**
 * Draws a day's lines below its number in a month cell, one SpanInfo a line: the text in its colour,
 * or white text on a rect of its colour.
 */
public class Span {

    public static class SpanInfo {

        public enum SpanType {
            TEXT_ONLY, TEXT_AND_RECT
        }

        final String text;
        final int color;
        final SpanType type;

        public SpanInfo(String text, int color, SpanType type) {
            this.text = text;
            this.color = color;
            this.type = type;
        }
    }

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;

    public Span(Context context) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, context.getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
    }

    /**
     * Lines that would reach past bottom are left out.
     */
    public void draw(Canvas canvas, List<SpanInfo> lines, float left, float top, float right, float bottom) {
        // Line height is descent minus ascent; ascent is negative, so this is the full height of
        // the text.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        for (SpanInfo line : lines) {
            // Example: with line height 12, gap 1, top 20 and bottom 50, lines start at 20 and 33.
            // The third would start at 46 and end at 58, past 50, so it and every later line are
            // skipped.
            if (top + lineHeight > bottom) {
                break;
            }
            // The colour is set again for each line because the TEXT_AND_RECT branch leaves the
            // shared paint white.
            paint.setColor(line.color);
            if (line.type == SpanInfo.SpanType.TEXT_AND_RECT) {
                canvas.drawRect(left + gap, top, right - gap, top + lineHeight, paint);
                paint.setColor(Color.WHITE);
            }
            // The available width leaves two gaps of margin on each side; text that is too long is
            // cut at the end with an ellipsis.
            CharSequence text = TextUtils.ellipsize(line.text, paint, right - left - 4 * gap, TextUtils.TruncateAt.END);
            // The baseline sits at top minus ascent, so the top of the glyphs meets top; x is the
            // centre because the paint draws centred.
            canvas.drawText(text, 0, text.length(), (left + right) / 2, top - metrics.ascent, paint);
            top += lineHeight + gap;
        }
    }
}
