/*
 * The app's data and today's place in the year. The 24 solar terms, their pentads (hou) and the
 * twelve gua come once from assets/seasons.json. today() finds the term in force by the sun's
 * apparent ecliptic longitude: term k starts on the day (in ZONE) on which the longitude reaches
 * 15k degrees, counted from 春分 at 0, and each of its pentads on the day it reaches the next
 * 5-degree mark.
 */
package com.albedor.solarterms;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SeasonData {

    /** The terms are reckoned in China Standard Time. */
    public static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    private static SeasonData instance;

    /** The twelve gua in calendar order, 泰 (立春, 雨水) first. */
    final List<JSONObject> orderedGua = new ArrayList<>();
    /** The terms by id. */
    final Map<String, JSONObject> terms = new HashMap<>();
    /** The terms in calendar order from 立春, which sits at 315 degrees; index i at 315 + 15i. */
    private final List<JSONObject> order = new ArrayList<>();

    public static final class Today {
        public final JSONObject term, gua, hou, next;
        /** Whole days from today to the start day of next. */
        public final int remaining;

        Today(JSONObject term, JSONObject gua, JSONObject hou, JSONObject next, int remaining) {
            this.term = term;
            this.gua = gua;
            this.hou = hou;
            this.next = next;
            this.remaining = remaining;
        }
    }

    private SeasonData(JSONObject json) {
        JSONArray t = json.optJSONArray("terms");
        for (int i = 0; i < t.length(); i++) {
            order.add(t.optJSONObject(i));
            terms.put(s(t.optJSONObject(i), "id"), t.optJSONObject(i));
        }
        JSONArray g = json.optJSONArray("gua");
        for (int i = 0; i < g.length(); i++) orderedGua.add(g.optJSONObject(i));
    }

    /** Loads the data on the first call and keeps it for every later one. */
    public static synchronized SeasonData get(Context context) {
        if (instance == null) {
            try (InputStream in = context.getAssets().open("seasons.json")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                instance = new SeasonData(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read seasons.json", e);
            }
        }
        return instance;
    }

    public static String s(JSONObject record, String key) {
        return record.optString(key);
    }

    public Today today() {
        return today(LocalDate.now(ZONE));
    }

    Today today(LocalDate day) {
        // A mark passed before the day ends, at the next midnight, starts its term on that day.
        double lon = longitude(day.plusDays(1));
        int k = (int) (lon / 15);
        // k counts from 春分 (0) and order from 立春 (k = 21), so k + 3 is the index in order.
        int i = (k + 3) % 24;
        JSONObject term = order.get(i);
        JSONObject hou = term.optJSONArray("hou").optJSONObject((int) (lon % 15 / 5));
        // The next term starts on the first day whose end has passed the next mark.
        double mark = (k + 1) % 24 * 15;
        int n = 1;
        while (!passed(longitude(day.plusDays(n + 1)), mark)) n++;
        JSONObject gua = null;
        for (JSONObject g : orderedGua) {
            JSONArray ids = g.optJSONArray("termIds");
            if (s(term, "id").equals(ids.optString(0)) || s(term, "id").equals(ids.optString(1))) gua = g;
        }
        return new Today(term, gua, hou, order.get((i + 1) % 24), n);
    }

    /** True when lon lies within half a turn past mark, so 0.5 has passed 0 and 359 has not. */
    private static boolean passed(double lon, double mark) {
        return (lon - mark + 360) % 360 < 180;
    }

    /**
     * The sun's apparent ecliptic longitude in degrees at the start of day in ZONE, by the
     * low-precision solar formula (mean longitude and anomaly, equation of centre, aberration and
     * nutation), good to about 0.01 degree.
     */
    static double longitude(LocalDate day) {
        long ms = day.atStartOfDay(ZONE).toInstant().toEpochMilli();
        // Julian centuries from J2000 in terrestrial time, about 69 s ahead of the clock.
        double t = ((ms + 69_000) / 86_400_000.0 + 2440587.5 - 2451545.0) / 36525;
        double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
        double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
        double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
                + (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
        double omega = Math.toRadians(125.04 - 1934.136 * t);
        double lon = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
        return (lon % 360 + 360) % 360;
    }
}
