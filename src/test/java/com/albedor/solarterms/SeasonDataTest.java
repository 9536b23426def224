/*
 * Tests SeasonData.today on fixed days against the bundled seasons.json. It covers the full
 * reading for one day, the start day of each listed term and the day before it, pentads and day
 * counts across the turn of the year and the 360-degree wrap, and the pairing of gua with terms.
 */
package com.albedor.solarterms;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class SeasonDataTest {
    private final SeasonData data = SeasonData.get(RuntimeEnvironment.getApplication());

    /** "term gua hou next remaining" for a day. */
    private String on(String day) {
        // The package-private today(LocalDate) keeps results off the clock; the pentad's label and
        // name are joined without a space, e.g. "初候蚯蚓结".
        SeasonData.Today t = data.today(LocalDate.parse(day));
        return String.join(" ", SeasonData.s(t.term, "name"), SeasonData.s(t.gua, "fullName"),
                SeasonData.s(t.hou, "label") + SeasonData.s(t.hou, "name"),
                SeasonData.s(t.next, "name"), String.valueOf(t.remaining));
    }

    private String term(String day) {
        return SeasonData.s(data.today(LocalDate.parse(day)).term, "name");
    }

    @Test
    public void todayOnAKnownDay() {
        // 小寒 starts on 2027-01-05 (see below), and 2026-12-23 plus 13 days is that day.
        assertEquals("冬至 地雷复 初候蚯蚓结 小寒 13", on("2026-12-23"));
    }

    @Test
    public void termsStartOnTheirDay() {
        // Each row is a start day, the term that begins on it and the term still in force the day
        // before; the day is the failure message.
        String[][] starts = {{"2024-02-04", "立春", "大寒"}, {"2025-02-03", "立春", "大寒"},
                {"2026-02-04", "立春", "大寒"}, {"2025-04-04", "清明", "春分"}, {"2026-04-05", "清明", "春分"},
                {"2024-06-21", "夏至", "芒种"}, {"2026-06-21", "夏至", "芒种"}, {"2024-12-21", "冬至", "大雪"},
                {"2025-12-21", "冬至", "大雪"}, {"2026-12-22", "冬至", "大雪"}, {"2025-01-05", "小寒", "冬至"},
                {"2027-01-05", "小寒", "冬至"}};
        for (String[] s : starts) {
            assertEquals(s[0], s[1], term(s[0]));
            assertEquals(s[0] + " - 1", s[2], term(LocalDate.parse(s[0]).minusDays(1).toString()));
        }
    }

    @Test
    public void pentadsAndCountsAcrossTurns() {
        // From 2026-12-28, 8 days reach 2027-01-05; from 2027-01-03, 2 days.
        assertEquals("冬至 地雷复 二候麋角解 小寒 8", on("2026-12-28"));
        // Across the turn of the year, 冬至's last pentad counts on to 小寒.
        assertEquals("冬至 地雷复 三候水泉动 小寒 2", on("2027-01-03"));
        // 大寒 is followed by 立春, and the count passes 360 degrees on the way to 春分.
        assertEquals("大寒 地泽临 三候水泽腹坚 立春 1", on("2026-02-03"));
        // 惊蛰 sits at 345 degrees (k = 23), so its next mark is (23 + 1) % 24 * 15 = 0, which
        // passed() reaches only through its modulo.
        assertEquals("惊蛰 雷天大壮 三候鹰化为鸠 春分 1", on("2026-03-19"));
    }

    @Test
    public void eachTermSitsInExactlyOneGua() {
        // A term id missing from terms gives a null record, and s() on it throws a
        // NullPointerException rather than failing the assertion.
        assertEquals(12, data.orderedGua.size());
        assertEquals(24, data.terms.size());
        int seen = 0;
        for (JSONObject gua : data.orderedGua) {
            for (int k = 0; k < 2; k++) {
                JSONObject term = data.terms.get(gua.optJSONArray("termIds").optString(k));
                assertEquals(gua.optJSONArray("termIds").optString(k), SeasonData.s(term, "id"));
                seen++;
            }
        }
        assertEquals(24, seen);
    }
}
