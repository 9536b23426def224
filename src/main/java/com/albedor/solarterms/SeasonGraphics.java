/*
 * Draws the season wheel, six-line hexagram diagrams and small outline icons on an Android Canvas,
 * taking names, masks and colors from JSON records. The static wheel method lays out twelve gua
 * sectors with two terms each and marks in red the sector and term whose ids match today's;
 * WheelView wraps it in a View, while the compact flag switches to a denser form with dots in
 * place of term names. The diagram method turns a bit mask into six solid or broken bars and
 * serves both wheel and DiagramView. Glyph chooses an icon by matching substrings of its symbol on
 * a 48-unit grid. Each call builds its own Paint objects, so no drawing state is shared between
 * calls.
 */
package com.albedor.solarterms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import org.json.JSONObject;

public final class SeasonGraphics {

    /**
     * Color.rgb makes these fully opaque; pass them through alpha() for the translucent fills and
     * strokes.
     */
    public static final int INK = Color.rgb(36, 58, 50);
    public static final int PAPER = Color.rgb(252, 250, 242);
    public static final int MUTED = Color.rgb(77, 96, 86);
    public static final int RED = Color.rgb(168, 61, 46);

    /**
     * Keeps the RGB bits and replaces the alpha byte with the rounded fraction times 255; since &
     * binds tighter than |, the mask is applied before the OR. Example: fraction 0.12 gives
     * round(30.6) = 31, alpha 0x1F. The fraction is expected to lie between 0 and 1.
     */
    public static int alpha(int color, float fraction) {
        return color & 0x00FFFFFF | (Math.round(fraction * 255f) << 24);
    }

    /**
     * Reads entry index of the term's "colors" array and parses it with Color.parseColor, which
     * throws IllegalArgumentException for text it cannot read.
     */
    public static int termColor(JSONObject term, int index) {
        return Color.parseColor(term.optJSONArray("colors").optString(index));
    }

    /**
     * Prefers the term's own "readingAccent" and falls back to the third entry of "colors"; the
     * fallback argument is evaluated first, so the colors array is read even when readingAccent is
     * present.
     */
    public static int readingAccent(JSONObject term) {
        return Color.parseColor(term.optString(
                "readingAccent", term.optJSONArray("colors").optString(2)));
    }

    /**
     * Always draws the full, non-compact wheel; data is fixed at construction, while today is a
     * plain field.
     */
    public static class WheelView extends View {
        final SeasonData data;
        SeasonData.Today today;

        public WheelView(Context context, SeasonData data, SeasonData.Today today) {
            super(context);
            this.data = data;
            this.today = today;
            setContentDescription("十二消息卦、二十四节气转盘，当前"
                    + SeasonData.s(today.term, "name") + "，" + SeasonData.s(today.gua, "fullName"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Fits the wheel into the largest centered square, e.g. a 400×300 view gives size 300
            // and a shift of (50, 0); save and restore keep that shift from leaking into later
            // drawing.
            float size = Math.min(getWidth(), getHeight());
            canvas.save();
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            wheel(canvas, data, today, size, false);
            canvas.restore();
        }
    }

    /**
     * Draws within the square from (0,0) to (size,size), with every radius and text size a
     * fraction of size, so callers translate the canvas first. It reads twelve entries of
     * data.orderedGua and two termIds from each.
     */
    public static void wheel(Canvas canvas, SeasonData data, SeasonData.Today today,
                              float size, boolean compact) {
        float cx = size / 2f;
        float cy = size / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(PAPER);
        canvas.drawCircle(cx, cy, size * 0.5f, paint);

        // Each gua gets 30 degrees; start = -90 + i*30 puts i = 0 at the top, and because canvas y
        // grows downward the angles run clockwise, so i = 3 (start 0) sits at three o'clock
        // spanning -15 to 15 degrees.
        for (int i = 0; i < 12; i++) {
            JSONObject gua = data.orderedGua.get(i);
            boolean active = SeasonData.s(gua, "id").equals(SeasonData.s(today.gua, "id"));
            float start = -90 + i * 30;
            RectF outer = new RectF(cx - size * 0.49f, cy - size * 0.49f,
                    cx + size * 0.49f, cy + size * 0.49f);
            RectF inner = new RectF(cx - size * 0.145f, cy - size * 0.145f,
                    cx + size * 0.145f, cy + size * 0.145f);
            // Builds an annular wedge: outer arc clockwise over 30 degrees, a line inward to
            // radius 0.145 at the end angle, the inner arc back by -30 degrees, then close.
            Path path = new Path();
            path.arcTo(outer, start - 15, 30);
            double endRad = Math.toRadians(start + 15);
            path.lineTo(cx + (float) Math.cos(endRad) * size * 0.145f,
                    cy + (float) Math.sin(endRad) * size * 0.145f);
            path.arcTo(inner, start + 15, -30);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            // The active sector gets a 13% red fill, others a faint 2.5% ink wash; the outline is
            // stroked afterwards and the style reset to FILL, which the compact term dots below
            // rely on.
            paint.setColor(alpha(active ? RED : INK, active ? 0.13f : 0.025f));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(alpha(INK, 0.12f));
            // Keeps strokes at least 0.6 pixels; size*0.0014 only exceeds that above about 429
            // pixels.
            paint.setStrokeWidth(Math.max(0.6f, size * 0.0014f));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);

            // Places the gua's name and diagram at radius 0.265 along the sector's middle angle;
            // in full mode the name goes slightly up and the diagram slightly down, while compact
            // mode omits the name and widens the diagram from 0.055 to 0.090 of size.
            double mid = Math.toRadians(start);
            float mx = cx + (float) Math.cos(mid) * size * 0.265f;
            float my = cy + (float) Math.sin(mid) * size * 0.265f;
            if (!compact) {
                text(canvas, SeasonData.s(gua, "name") + "卦", mx, my - size * 0.018f,
                        size * 0.032f, active ? RED : INK, active, active);
            }
            int mask = gua.optInt("mask");
            diagram(canvas, mask, mx, my + (compact ? 0f : size * 0.025f),
                    size * (compact ? 0.090f : 0.055f), size * 0.033f,
                    active ? RED : alpha(INK, 0.75f), active ? RED : alpha(INK, 0.75f));

            // The two terms sit at the centers of the sector's halves, start - 7.5 and start + 7.5
            // degrees, at radius 0.414; for start 0 that is -7.5 and 7.5.
            for (int k = 0; k < 2; k++) {
                JSONObject term = data.terms.get(gua.optJSONArray("termIds").optString(k));
                double angle = Math.toRadians(start - 7.5 + k * 15);
                float tx = cx + (float) Math.cos(angle) * size * 0.414f;
                float ty = cy + (float) Math.sin(angle) * size * 0.414f;
                boolean termActive = SeasonData.s(term, "id")
                        .equals(SeasonData.s(today.term, "id"));
                // Compact mode shows a term as a dot, radius 0.0185 of size when it is today's
                // term and 0.008 otherwise.
                if (compact) {
                    paint.setColor(termActive ? RED : alpha(INK, 0.40f));
                    canvas.drawCircle(tx, ty, (termActive ? 0.0185f : 0.008f) * size, paint);
                } else {
                    text(canvas, SeasonData.s(term, "name"), tx, ty, size * 0.031f,
                            termActive ? RED : INK, termActive, termActive);
                }
            }
        }

        // Guide rings at the sectors' inner edge (0.145), mid-band (0.345) and rim (0.495), drawn
        // after the sectors so they lie on top.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size * 0.002f);
        paint.setColor(alpha(INK, 0.24f));
        for (float radius : new float[]{0.145f, 0.345f, 0.495f}) {
            canvas.drawCircle(cx, cy, size * radius, paint);
        }

        // The center shows today's term in bold red with a backing; below it compact mode shows
        // the gua name with its suffix and full mode a fixed label.
        paint.setStyle(Paint.Style.FILL);
        text(canvas, SeasonData.s(today.term, "name"), cx, cy - size * (compact ? 0.055f : 0.028f),
                size * (compact ? 0.100f : 0.061f), RED, true, true);
        text(canvas, compact ? SeasonData.s(today.gua, "name") + "卦" : "今日",
                cx, cy + size * (compact ? 0.065f : 0.044f), size * (compact ? 0.070f : 0.027f),
                INK, false, false);
    }

    /**
     * Centers text on (x, y): horizontally through Align.CENTER, vertically by baseline = y -
     * (ascent + descent) / 2, where ascent is negative; ascent -30 and descent 8 give baseline y +
     * 11. A highlight first paints a translucent white rounded box 3 pixels wider on each side and
     * 2 taller than the font's line box, so the text lands over it.
     */
    private static void text(Canvas canvas, String value, float x, float y,
                             float textSize, int color, boolean bold, boolean highlight) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = y - (metrics.ascent + metrics.descent) / 2f;
        if (highlight) {
            float width = paint.measureText(value);
            Paint backing = new Paint(Paint.ANTI_ALIAS_FLAG);
            backing.setColor(0xdfffffff);
            canvas.drawRoundRect(x - width / 2f - 3, y - (metrics.descent - metrics.ascent) / 2f - 2,
                    x + width / 2f + 3, y + (metrics.descent - metrics.ascent) / 2f + 2,
                    4, 4, backing);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(value, x, baseline, paint);
    }

    /**
     * Splits height into 11 units: six bars of one unit with one-unit gaps, bar index starting at
     * 2*index units from the top. Example: height 33 gives lineHeight 3, bars starting at offsets
     * 0, 6, …, 30, the last ending exactly at the bottom. A broken bar leaves a central gap of
     * width*10/76, so width 76 gives a gap of 10 and two 33-wide halves; corner radius half the
     * bar height rounds the ends. Mask bits above 5 are ignored.
     */
    public static void diagram(Canvas canvas, int mask, float cx, float cy,
                             float width, float height, int filledColor, int brokenColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float lineHeight = height / 11f;
        float gap = width * 10f / 76f;
        for (int index = 0; index < 6; index++) {
            float topY = cy - height / 2f + index * lineHeight * 2f;
            // Bit 5 of the mask is the top line, bit 0 the bottom one.
            boolean yang = (mask & (1 << (5 - index))) != 0;
            paint.setColor(yang ? filledColor : brokenColor);
            if (yang) {
                canvas.drawRoundRect(cx - width / 2f, topY, cx + width / 2f, topY + lineHeight,
                        lineHeight / 2f, lineHeight / 2f, paint);
            } else {
                canvas.drawRoundRect(cx - width / 2f, topY, cx - gap / 2f, topY + lineHeight,
                        lineHeight / 2f, lineHeight / 2f, paint);
                canvas.drawRoundRect(cx + gap / 2f, topY, cx + width / 2f, topY + lineHeight,
                        lineHeight / 2f, lineHeight / 2f, paint);
            }
        }
    }

    /**
     * Stretches the diagram over the whole view rather than a square, with solid bars red and
     * broken bars ink.
     */
    public static class DiagramView extends View {
        final JSONObject gua;

        public DiagramView(Context context, JSONObject gua) {
            super(context);
            this.gua = gua;
            setContentDescription(SeasonData.s(gua, "fullName") + "，"
                    + SeasonData.s(gua, "lineDescription"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            diagram(canvas, gua.optInt("mask"), getWidth() / 2f, getHeight() / 2f,
                    getWidth(), getHeight(), RED, INK);
        }
    }

    /**
     * Marked not important for accessibility, so screen readers skip it as a decorative icon.
     */
    public static class Glyph extends View {
        final String symbol;
        final int color;

        public Glyph(Context context, String symbol, int color) {
            super(context);
            this.symbol = symbol;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            float size = Math.min(getWidth(), getHeight());
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            // After centering, scaling by size/48 lets every shape below use fixed coordinates
            // from 0 to 48, and the 2.2 stroke width scales with them.
            canvas.scale(size / 48f, size / 48f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            paint.setColor(color);
            paint.setStrokeWidth(2.2f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.STROKE);
            // Branches are tested in order and the first match wins; a symbol holding both "snow"
            // and "cloud" skips the snowflake branch and is drawn as a cloud with snow marks.
            if (symbol.contains("chevron")) {
                Path path = new Path();
                path.moveTo(29, 10);
                path.lineTo(15, 24);
                path.lineTo(29, 38);
                canvas.drawPath(path, paint);
            } else if (symbol.equals("info")) {
                canvas.drawCircle(24, 24, 18, paint);
                canvas.drawLine(24, 22, 24, 34, paint);
                // Only the dot of the info mark is filled; the circle and stem stay stroked.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(24, 15, 1.5f, paint);
            } else if (symbol.equals("home")) {
                Path path = new Path();
                path.moveTo(6, 23);
                path.lineTo(24, 7);
                path.lineTo(42, 23);
                path.moveTo(11, 20);
                path.lineTo(11, 41);
                path.lineTo(36, 41);
                path.lineTo(36, 20);
                canvas.drawPath(path, paint);
            } else if (symbol.contains("leaf") || symbol.equals("ear")) {
                Path path = new Path();
                path.moveTo(35, 9);
                path.cubicTo(10, 3, 4, 25, 16, 33);
                path.cubicTo(31, 44, 42, 28, 35, 9);
                path.moveTo(13, 37);
                path.quadTo(24, 21, 34, 13);
                canvas.drawPath(path, paint);
            } else if (symbol.contains("drop")) {
                Path path = new Path();
                path.moveTo(24, 4);
                path.cubicTo(20, 15, 8, 25, 11, 33);
                path.cubicTo(16, 49, 41, 41, 36, 29);
                path.close();
                canvas.drawPath(path, paint);
            } else if (symbol.contains("moon")) {
                Path path = new Path();
                path.moveTo(30, 6);
                path.cubicTo(0, 2, 0, 44, 31, 41);
                path.cubicTo(10, 30, 17, 12, 30, 6);
                canvas.drawPath(path, paint);
            } else if (symbol.contains("snow") && !symbol.contains("cloud")) {
                // Six arms at 60-degree steps, each a spoke with two barbs; save and restore
                // around each rotation keep the turns from adding up.
                for (int index = 0; index < 6; index++) {
                    canvas.save();
                    canvas.rotate(index * 60, 24, 24);
                    canvas.drawLine(24, 6, 24, 24, paint);
                    canvas.drawLine(24, 13, 18, 9, paint);
                    canvas.drawLine(24, 13, 30, 9, paint);
                    canvas.restore();
                }
            } else if (symbol.contains("cloud") || symbol.equals("smoke")) {
                Path path = new Path();
                path.moveTo(10, 32);
                path.cubicTo(-1, 30, 3, 17, 13, 18);
                path.cubicTo(16, 5, 32, 8, 34, 20);
                path.cubicTo(49, 16, 49, 34, 38, 34);
                path.lineTo(10, 34);
                canvas.drawPath(path, paint);
                // Marks sit below the cloud at x = 13, 23 and 33; rain, snow and bolt tests are
                // independent, so one symbol can combine them.
                if (symbol.contains("rain") || symbol.contains("drizzle")) {
                    for (int x = 13; x < 38; x += 10) {
                        canvas.drawLine(x, 39, x - 3, 44, paint);
                    }
                }
                if (symbol.contains("snow")) {
                    for (int x = 13; x < 38; x += 10) {
                        canvas.drawLine(x, 39, x, 45, paint);
                        canvas.drawLine(x - 3, 42, x + 3, 42, paint);
                    }
                }
                if (symbol.contains("bolt")) {
                    Path bolt = new Path();
                    bolt.moveTo(25, 22);
                    bolt.lineTo(19, 32);
                    bolt.lineTo(27, 32);
                    bolt.lineTo(23, 41);
                    canvas.drawPath(bolt, paint);
                }
            } else if (symbol.contains("book") || symbol.contains("stack")) {
                // Three rounded bars, each shifted right and down by 8 units, drawn as a stack.
                for (int index = 0; index < 3; index++) {
                    int y = 8 + index * 8;
                    canvas.drawRoundRect(7 + index * 3, y, 38 + index * 2, y + 8, 3, 3, paint);
                }
            } else if (symbol.equals("bird")) {
                Path path = new Path();
                path.moveTo(5, 22);
                path.quadTo(15, 13, 24, 25);
                path.quadTo(32, 13, 43, 20);
                canvas.drawPath(path, paint);
                canvas.drawLine(24, 25, 24, 37, paint);
            } else if (symbol.equals("shield")) {
                Path path = new Path();
                path.moveTo(24, 5);
                path.lineTo(40, 12);
                path.lineTo(37, 32);
                path.quadTo(31, 42, 24, 45);
                path.quadTo(10, 39, 9, 30);
                path.lineTo(8, 12);
                path.close();
                canvas.drawPath(path, paint);
                canvas.drawLine(18, 24, 23, 29, paint);
                canvas.drawLine(23, 29, 32, 18, paint);
            } else {
                // Any unmatched symbol falls back to a sun: a circle with eight rays at 45-degree
                // steps.
                canvas.drawCircle(24, 24, 10, paint);
                for (int index = 0; index < 8; index++) {
                    canvas.save();
                    canvas.rotate(index * 45, 24, 24);
                    canvas.drawLine(24, 5, 24, 9, paint);
                    canvas.restore();
                }
            }
            // Undoes the centering translation and the 48-unit scale.
            canvas.restore();
        }
    }
}
