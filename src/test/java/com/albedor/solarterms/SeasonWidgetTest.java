/*
 * Tests SeasonWidget through Robolectric's shadows of AppWidgetManager and AlarmManager. It checks
 * the bitmap a widget gets for each size, the form chosen either side of its size thresholds, one
 * layout per listed size and the orientation fallback when none is usable. It also checks the
 * spoken description and the tap intent. Last, it checks the midnight alarm: firing it and the
 * date, time and zone broadcasts redraw the widgets and re-arm it, and disabling the provider
 * removes it.
 */
package com.albedor.solarterms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SeasonWidgetTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Both shadows wrap the application's own services, so the widgets and alarms SeasonWidget
   * creates during a test are the ones inspected.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

  private static Bitmap bitmap(View root) {
    // Each form puts its whole drawing into widget_image as one bitmap, two pixels a dp here: 300
    // by 150 dp gives 600 by 300.
    ImageView image = root.findViewById(R.id.widget_image);
    return ((BitmapDrawable) image.getDrawable()).getBitmap();
  }

  private RemoteViews last(int id) {
    // The shadow keeps each widget's last RemoteViews in private fields, read here by reflection.
    Map<Integer, Object> infos = ReflectionHelpers.getField(widgets, "widgetInfos");
    return ReflectionHelpers.getField(infos.get(id), "lastRemoteViews");
  }

  private Bitmap at(RemoteViews views, float w, float h) {
    SizeF size = new SizeF(w, h);
    // getRemoteViewsToApply picks the layout for this size from a RemoteViews built for several
    // sizes; applying it into a throwaway FrameLayout yields the view tree whose bitmap is read.
    return bitmap(views.getRemoteViewsToApply(app, size).apply(app, new FrameLayout(app), null, size));
  }

  /** True when a pixel in the dp box (2 pixels a dp) passes the test. */
  private static boolean any(Bitmap b, int x0, int y0, int x1, int y1, boolean red) {
    // dp bounds are doubled to pixels and the box is half-open, so x1 and y1 are excluded. In red
    // mode a pixel counts when its red beats its green by more than 40; otherwise any pixel not
    // exactly PAPER counts.
    for (int x = x0 * 2; x < x1 * 2; x++)
      for (int y = y0 * 2; y < y1 * 2; y++) {
        int p = b.getPixel(x, y);
        if (red ? Color.red(p) > Color.green(p) + 40 : p != SeasonGraphics.PAPER) return true;
      }
    return false;
  }

  // A new widget is drawn at the default 300 by 150 dp, spoken, and opens the app's home page.
  @Test public void drawsEachWidget() {
    int id = widgets.createWidget(SeasonWidget.class, R.layout.season_widget);
    View root = widgets.getViewFor(id);
    Bitmap b = bitmap(root);
    assertEquals(600, b.getWidth());
    assertEquals(300, b.getHeight());
    SeasonData.Today t = SeasonData.get(app).today();
    // The parts are joined with full-width commas, with no space between the next term's name and
    // the count.
    assertEquals(SeasonData.s(t.term, "name") + "，" + SeasonData.s(t.gua, "fullName") + "，"
            + SeasonData.s(t.hou, "name") + "，距" + SeasonData.s(t.next, "name") + t.remaining + "天",
        root.findViewById(R.id.widget_image).getContentDescription());

    // The click fires the widget's pending intent, which Robolectric records as a started
    // activity.
    root.findViewById(R.id.widget_root).performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertTrue(opened.getBooleanExtra("homepage", false));
  }

  @Test public void clampsSizes() {
    // 80 by 400 dp comes out 110 by 360 dp: the width is raised and the height lowered to the
    // widget's bounds.
    Bitmap b = bitmap(SeasonWidget.views(app, 80, 400).apply(app, new FrameLayout(app)));
    assertEquals(220, b.getWidth());
    assertEquals(720, b.getHeight());
  }

  // The wide form has the red term name right of the wheel; one dp taller it becomes the tall
  // form, text under a centred wheel, and one dp narrower the narrow form, with no text there.
  @Test public void picksFormBySize() {
    // render takes dp and returns the bitmap; at 300 by 220 red text lies in the box 220 to 292 by
    // 55 to 80 dp, and at 221 tall it does not, so 220 is the wide form's last height at this
    // width.
    assertTrue(any(SeasonWidget.render(app, 300, 220), 220, 55, 292, 80, true));
    assertFalse(any(SeasonWidget.render(app, 300, 221), 220, 55, 292, 80, true));
    // At width 230 some non-paper pixel lies in the band 228 to 242 dp under the wheel; at 229 the
    // band is all paper.
    assertTrue(any(SeasonWidget.render(app, 230, 300), 20, 228, 210, 242, false));
    assertFalse(any(SeasonWidget.render(app, 229, 300), 20, 228, 210, 242, false));
  }

  // Two usable sizes give one layout each.
  @Test public void drawsOneLayoutPerSize() {
    // 0 by 500 has no width and is dropped, leaving 400 by 150 and 150 by 150.
    int id = widgets.createWidget(SeasonWidget.class, R.layout.season_widget);
    Bundle options = new Bundle();
    options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, new ArrayList<>(
        Arrays.asList(new SizeF(400, 150), new SizeF(0, 500), new SizeF(150, 150))));
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
    RemoteViews views = last(id);
    // 150 dp wide gives 300 pixels and 400 dp wide gives 800, so each size is drawn at its own
    // width.
    assertEquals(300, at(views, 150, 150).getWidth());
    assertEquals(800, at(views, 400, 150).getWidth());
  }

  // Without usable sizes, portrait takes min width and max height, landscape the other two.
  @Test public void fallsBackByOrientation() {
    Bundle options = new Bundle();
    // Portrait expects min width 200 and max height 250 (400 by 500 pixels), landscape max width
    // 400 and min height 120 (800 by 240).
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 400);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
    int portrait = widgets.createWidget(SeasonWidget.class, R.layout.season_widget);
    Bundle unusable = new Bundle(options);
    // A sizes list whose only entry has no width is unusable, so the min and max options decide.
    unusable.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
        new ArrayList<>(Arrays.asList(new SizeF(0, 150))));
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(portrait, unusable);
    Bitmap b = bitmap(widgets.getViewFor(portrait));
    assertEquals(400, b.getWidth());
    assertEquals(500, b.getHeight());

    // Switching the qualifiers before creating the second widget makes its update read the
    // landscape pair.
    RuntimeEnvironment.setQualifiers("+land");
    int landscape = widgets.createWidget(SeasonWidget.class, R.layout.season_widget);
    AppWidgetManager.getInstance(app).updateAppWidgetOptions(landscape, options);
    b = bitmap(widgets.getViewFor(landscape));
    assertEquals(800, b.getWidth());
    assertEquals(240, b.getHeight());
  }

  // The midnight alarm and the date, time and zone broadcasts redraw every widget and re-arm.
  @Test public void refreshesAtMidnight() {
    int[] ids = widgets.createWidgets(SeasonWidget.class, R.layout.season_widget, 2);
    // Creating widgets arms a wake-up alarm 100 ms after the next midnight in ZONE, with a
    // 10-minute window.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(LocalDate.now(SeasonData.ZONE).plusDays(1).atStartOfDay(SeasonData.ZONE)
        .toInstant().toEpochMilli() + 100, alarm.getTriggerAtMs());
    assertEquals(600_000, alarm.getWindowLengthMs());

    // null stands for firing the alarm itself; the other three are system broadcasts.
    for (String action : new String[] {null, Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED}) {
      RemoteViews[] before = {last(ids[0]), last(ids[1])};
      alarm = alarms.peekNextScheduledAlarm();
      // Firing takes the alarm off, and it is cancelled before each broadcast, so only a redraw
      // can arm it again.
      if (action == null) alarms.fireAlarm(alarm);
      else {
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        app.sendBroadcast(new Intent(action));
      }
      // Broadcasts are delivered on the main looper, so it is run until idle before anything is
      // checked.
      shadowOf(Looper.getMainLooper()).idle();
      // A new RemoteViews object for each widget shows both were redrawn; the action is the
      // failure message.
      assertNotSame(action, before[0], last(ids[0]));
      assertNotSame(action, before[1], last(ids[1]));
      // Redrawing two widgets must still leave a single alarm, not one per widget.
      assertEquals(action, 1, alarms.getScheduledAlarms().size());
    }

    // Disabling the provider, as when its last widget is removed, must take the alarm away.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        .setComponent(new ComponentName(app, SeasonWidget.class)));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test public void lateBroadcastWithoutWidgetsArmsNothing() {
    // With no widget bound, a date change must leave no alarm behind.
    app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(alarms.peekNextScheduledAlarm());
  }
}
