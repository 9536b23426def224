package com.albedor.solarterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeasonGraphicsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SeasonData data = SeasonData.get(app);
    // 2026-12-23: 冬至 in 复, the eleventh gua from 泰, whose sector is centred at 210 degrees.
    private final SeasonData.Today today = data.today(LocalDate.of(2026, 12, 23));

    private static Bitmap draw(View view, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, w, h);
        view.draw(new Canvas(b));
        return b;
    }

    /** The pixel at radius r (a fraction of size) and angle a (degrees, clockwise from 3 o'clock). */
    private static int polar(Bitmap b, float size, double a, float r) {
        return b.getPixel(Math.round(size / 2 + (float) Math.cos(Math.toRadians(a)) * r * size),
                Math.round(size / 2 + (float) Math.sin(Math.toRadians(a)) * r * size));
    }

    private static boolean reddish(int p, int by) {
        return Color.red(p) - Color.green(p) > by;
    }

    /** True when some pixel within 8 of the point is strongly red, as red text is. */
    private static boolean redNear(Bitmap b, float size, double a, float r) {
        int x = Math.round(size / 2 + (float) Math.cos(Math.toRadians(a)) * r * size);
        int y = Math.round(size / 2 + (float) Math.sin(Math.toRadians(a)) * r * size);
        for (int i = x - 8; i <= x + 8; i++)
            for (int j = y - 8; j <= y + 8; j++) if (reddish(b.getPixel(i, j), 60)) return true;
        return false;
    }

    // The full wheel tints today's sector and writes today's term in red; the compact one
    // marks the term with a red dot.
    @Test
    public void wheelMarksTodayInRed() {
        Bitmap full = draw(new SeasonGraphics.WheelView(app, data, today), 400, 400);
        assertTrue(reddish(polar(full, 400, 210, 0.18f), 10));
        assertFalse(reddish(polar(full, 400, 180, 0.18f), 10));
        assertTrue(redNear(full, 400, 217.5, 0.414f));
        assertFalse(redNear(full, 400, 202.5, 0.414f));

        Bitmap compact = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        SeasonGraphics.wheel(new Canvas(compact), data, today, 400, true);
        assertEquals(SeasonGraphics.RED, polar(compact, 400, 217.5, 0.414f));
        assertNotEquals(SeasonGraphics.RED, polar(compact, 400, 202.5, 0.414f));
    }

    // Mask 1 (地雷复) has a solid red bottom bar and a broken ink top bar.
    @Test
    public void diagramDrawsBarsByMask() throws Exception {
        Bitmap b = draw(new SeasonGraphics.DiagramView(app, new JSONObject().put("mask", 1)), 76, 66);
        assertEquals(SeasonGraphics.RED, b.getPixel(38, 63));
        assertEquals(0, b.getPixel(38, 3));
        assertEquals(SeasonGraphics.INK, b.getPixel(10, 3));
    }

    // A snowflake's spokes cross the centre; an unknown symbol gets the sun, a ring around an
    // empty centre.
    @Test
    public void glyphDrawsSymbolOrSun() {
        assertNotEquals(0, draw(new SeasonGraphics.Glyph(app, "snow", SeasonGraphics.INK), 48, 48).getPixel(24, 24));
        Bitmap sun = draw(new SeasonGraphics.Glyph(app, "comet", SeasonGraphics.INK), 48, 48);
        assertEquals(0, sun.getPixel(24, 24));
        assertNotEquals(0, sun.getPixel(34, 24));
    }

    // alpha replaces the alpha byte; term colours are parsed, the reading accent falling back to the
    // third colour, and unreadable text throws.
    @Test
    public void colours() throws Exception {
        assertEquals(0x1FA83D2E, SeasonGraphics.alpha(SeasonGraphics.RED, 0.12f));
        JSONObject term = new JSONObject()
                .put("colors", new JSONArray().put("#112233").put("#445566").put("#778899"));
        assertEquals(0xFF112233, SeasonGraphics.termColor(term, 0));
        assertEquals(0xFF778899, SeasonGraphics.readingAccent(term));
        assertEquals(0xFFAABBCC, SeasonGraphics.readingAccent(term.put("readingAccent", "#AABBCC")));
        JSONObject bad = new JSONObject().put("colors", new JSONArray().put("ochre"));
        assertThrows(IllegalArgumentException.class, () -> SeasonGraphics.termColor(bad, 0));
    }
}
