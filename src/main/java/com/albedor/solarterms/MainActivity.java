/*
 * The app's one screen, built in code from SeasonGraphics' views for today: the wheel, the term
 * with its glyph, the gua's diagram, the pentad, the days to the next term and how to add the
 * widget. The widget's tap sends the extra "homepage", which brings the home page back.
 */
package com.albedor.solarterms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        home();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The screen may be open from an earlier day or scrolled down: a new page is built for
        // today and starts at the top.
        if (intent.getBooleanExtra("homepage", false)) home();
    }

    private void home() {
        SeasonData data = SeasonData.get(this);
        SeasonData.Today t = data.today();
        float dp = getResources().getDisplayMetrics().density;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = Math.round(16 * dp);
        page.setPadding(pad, pad, pad, pad);
        page.addView(new SeasonGraphics.WheelView(this, data, t),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(320 * dp)));

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int color = SeasonGraphics.termColor(t.term, 0);
        row.addView(new SeasonGraphics.Glyph(this, SeasonData.s(t.term, "symbol"), color),
                new LinearLayout.LayoutParams(Math.round(36 * dp), Math.round(36 * dp)));
        row.addView(text(SeasonData.s(t.term, "name"), 28, color));
        page.addView(row);

        // 76 by 66 keeps the diagram's own proportions: a gap of 10 in a 76-wide bar.
        page.addView(new SeasonGraphics.DiagramView(this, t.gua),
                new LinearLayout.LayoutParams(Math.round(76 * dp), Math.round(66 * dp)));
        page.addView(text(SeasonData.s(t.gua, "fullName"), 18, SeasonGraphics.INK));
        page.addView(text(SeasonData.s(t.gua, "lineDescription"), 14, SeasonGraphics.MUTED));
        page.addView(text(SeasonData.s(t.hou, "label") + " · " + SeasonData.s(t.hou, "name"), 16,
                SeasonGraphics.readingAccent(t.term)));
        page.addView(text("距" + SeasonData.s(t.next, "name") + " " + t.remaining + " 天", 14,
                SeasonGraphics.MUTED));
        page.addView(text(getString(R.string.widget_manual_steps), 14, SeasonGraphics.MUTED));

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(SeasonGraphics.PAPER);
        scroll.addView(page);
        setContentView(scroll);
    }

    private View text(String value, float sp, int color) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setPadding(0, Math.round(4 * getResources().getDisplayMetrics().density), 0, 0);
        return v;
    }
}
