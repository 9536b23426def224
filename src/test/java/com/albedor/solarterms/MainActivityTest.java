/*
 * Runs MainActivity under Robolectric, walks every view below the content frame and checks the
 * wheel's and diagram's spoken descriptions against SeasonData's reading for today. It then
 * scrolls the page down and delivers a "homepage" intent to see the page rebuilt at its top.
 */
package com.albedor.solarterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Depth-first with the parent before its children, so all ends up holding v and every view
     * below it.
     */
    private static void collect(View v, List<View> all) {
        all.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
    }

    private static ScrollView page(Activity a) {
        // The content frame's first child is the ScrollView that home() passes to setContentView.
        return (ScrollView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    // The screen shows today's wheel, diagram and glyph, and the widget's tap brings a
    // scrolled page back to its top.
    @Test
    public void showsTodayAndReturnsHome() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // SeasonData.get returns the instance the activity already loaded, so the expected names
        // come from the same data.
        SeasonData.Today t = SeasonData.get(c.get()).today();
        List<View> all = new ArrayList<>();
        collect(page(c.get()), all);
        String wheel = null, diagram = null;
        boolean glyph = false;
        for (View v : all) {
            if (v instanceof SeasonGraphics.WheelView) wheel = v.getContentDescription().toString();
            if (v instanceof SeasonGraphics.DiagramView) diagram = v.getContentDescription().toString();
            glyph |= v instanceof SeasonGraphics.Glyph;
        }
        // A missing WheelView or DiagramView leaves its string null and fails here with a
        // NullPointerException.
        assertTrue(wheel.contains(SeasonData.s(t.term, "name")));
        assertTrue(diagram.startsWith(SeasonData.s(t.gua, "fullName")));
        assertTrue(glyph);

        page(c.get()).scrollTo(0, 400);
        assertTrue(page(c.get()).getScrollY() > 0);
        // onNewIntent builds a new ScrollView, so page() now finds that fresh view, whose scroll
        // is 0.
        c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("homepage", true));
        assertEquals(0, page(c.get()).getScrollY());
    }
}
