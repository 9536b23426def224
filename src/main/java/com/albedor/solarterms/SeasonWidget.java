/*
 * Drives a home-screen widget that shows today's solar-term data as a single drawn bitmap.
 * Refreshes come from the system's onUpdate, size-option changes, a midnight alarm and date, time
 * or time-zone broadcasts, and all of them reach update. update picks one or two sizes and hands
 * them to views, which clamps each size, draws the bitmap with render and adds a spoken
 * description and a tap that opens MainActivity. schedule arms an inexact wake-up alarm just after
 * the next midnight in SeasonData.ZONE, and onDisabled cancels it by rebuilding the same
 * PendingIntent.
 */
package com.albedor.solarterms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.SizeF;
import android.widget.RemoteViews;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeasonWidget extends AppWidgetProvider {
  /**
   * Custom action carried by the midnight alarm and matched in onReceive.
   */
  private static final String MIDNIGHT = "com.albedor.solarterms.MIDNIGHT";

  public static void updateAll(Context context) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] ids = manager.getAppWidgetIds(new ComponentName(context, SeasonWidget.class));
    for (int id : ids) update(context, manager, id);
    // Re-arms only while at least one widget exists, so a late broadcast after every widget is
    // removed does not restart the alarm.
    if (ids.length > 0) schedule(context);
  }

  @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
    for (int id : ids) update(context, manager, id);
    schedule(context);
  }

  @Override public void onAppWidgetOptionsChanged(
      Context context, AppWidgetManager manager, int id, Bundle options) {
    update(context, manager, id);
  }

  @Override public void onReceive(Context context, Intent intent) {
    // Keeps the base class dispatching to onUpdate, onAppWidgetOptionsChanged and onDisabled.
    super.onReceive(context, intent);
    String action = intent.getAction();
    // Clock, date or zone changes can change the day shown and the next midnight, so each one
    // redraws all widgets and reschedules.
    if (MIDNIGHT.equals(action) || Intent.ACTION_DATE_CHANGED.equals(action)
        || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
      updateAll(context);
    }
  }

  @Override public void onDisabled(Context context) {
    context.getSystemService(AlarmManager.class).cancel(alarm(context));
  }

  private static PendingIntent alarm(Context c) {
    Intent i = new Intent(c, SeasonWidget.class).setAction(MIDNIGHT);
    // The same action and request code 701 give an equal PendingIntent on every call, so the one
    // cancelled in onDisabled matches the one scheduled.
    return PendingIntent.getBroadcast(c, 701, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static void schedule(Context context) {
    // Example: at 23:30 in the zone this gives the next day's 00:00 plus 100 ms, so the refresh
    // lands after the date has turned.
    long next = ZonedDateTime.now(SeasonData.ZONE).toLocalDate().plusDays(1)
        .atStartOfDay(SeasonData.ZONE).toInstant().toEpochMilli() + 100;
    // The system may deliver anywhere in a 10-minute window from next, and RTC_WAKEUP wakes the
    // device to do it.
    context.getSystemService(AlarmManager.class)
        .setWindow(AlarmManager.RTC_WAKEUP, next, 10 * 60 * 1000, alarm(context));
  }

  static void update(Context context, AppWidgetManager manager, int id) {
    Bundle options = manager.getAppWidgetOptions(id);
    if (Build.VERSION.SDK_INT >= 31) {
      ArrayList<SizeF> sizes = options.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
      if (sizes != null && !sizes.isEmpty()) {
        SizeF compact = null, regular = null;
        for (SizeF s : sizes) {
          // Sizes with a zero or negative side are skipped, so compact and regular stay null if
          // none are usable.
          if (s.getWidth() <= 0 || s.getHeight() <= 0) continue;
          // Keeps the narrowest and widest entries; regular is set whenever compact is.
          if (compact == null || s.getWidth() < compact.getWidth()) compact = s;
          if (regular == null || s.getWidth() > regular.getWidth()) regular = s;
        }
        if (compact != null) {
          Map<SizeF, RemoteViews> map = new LinkedHashMap<>();
          map.put(compact, views(context, Math.round(compact.getWidth()), Math.round(compact.getHeight())));
          // With only one usable size both point to the same entry, and a single layout is stored.
          if (!regular.equals(compact))
            map.put(regular, views(context, Math.round(regular.getWidth()), Math.round(regular.getHeight())));
          // A size-to-layout map lets the launcher choose the layout that fits the widget's
          // current size.
          manager.updateAppWidget(id, new RemoteViews(map));
          return;
        }
      }
    }
    // Fallback: portrait uses minimum width and maximum height, landscape uses maximum width and
    // minimum height, defaulting to 300 by 150 dp.
    boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    int w = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
    int h = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
    manager.updateAppWidget(id, views(context, w, h));
  }

  static RemoteViews views(Context context, int dp_w, int dp_h) {
    // Clamps to 110–560 by 110–360 dp; for example, 80 by 400 becomes 110 by 360.
    int w = Math.max(110, Math.min(560, dp_w));
    int h = Math.max(110, Math.min(360, dp_h));
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.season_widget);
    views.setImageViewBitmap(R.id.widget_image, render(context, w, h));
    SeasonData.Today t = SeasonData.get(context).today();
    views.setContentDescription(R.id.widget_image,
        SeasonData.s(t.term, "name") + "，" + SeasonData.s(t.gua, "fullName") + "，"
            + SeasonData.s(t.hou, "name") + "，距" + SeasonData.s(t.next, "name") + t.remaining + "天");
    Intent i = new Intent(context, MainActivity.class).putExtra("homepage", true)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 702 keeps this intent apart from the alarm's.
    views.setOnClickPendingIntent(R.id.widget_root,
        PendingIntent.getActivity(context, 702, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return views;
  }

  public static Bitmap render(Context context, int dp_w, int dp_h) {
    SeasonData data = SeasonData.get(context);
    SeasonData.Today t = data.today();
    // Fixed 2x scale: the bitmap is twice the dp size, and the canvas scale lets all drawing below
    // use dp units.
    int density = 2;
    Bitmap bmp = Bitmap.createBitmap(dp_w * density, dp_h * density, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmp);
    c.scale(density, density);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setColor(SeasonGraphics.PAPER);
    c.drawRoundRect(0, 0, dp_w, dp_h, 24, 24, p);
    // Three layouts: narrow (under 230 dp) puts a wheel above the hou name, tall (over 220 dp)
    // puts a wheel above three lines, and otherwise the wheel sits left of four lines.
    if (dp_w < 230) {
      // Example: 150 by 150 gives min(130, 110) = 110; the wheel is never under 60 dp.
      float size = Math.max(60, Math.min(dp_w - 20, dp_h - 40));
      c.save(); c.translate((dp_w - size) / 2f, 8); SeasonGraphics.wheel(c, data, t, size, true); c.restore();
      text(c, SeasonData.s(t.hou, "name"), dp_w / 2f, dp_h - 16, 13, SeasonGraphics.INK, false);
    } else if (dp_h > 220) {
      // Example: 300 by 300 gives min(276, 206) = 206, leaving 94 dp below the wheel for text.
      float size = Math.min(dp_w - 24, dp_h - 94);
      c.save(); c.translate((dp_w - size) / 2f, 10); SeasonGraphics.wheel(c, data, t, size, false); c.restore();
      text(c, SeasonData.s(t.gua, "fullName"), dp_w / 2f, dp_h - 65, 16, SeasonGraphics.INK, true);
      text(c, SeasonData.s(t.hou, "label") + " · " + SeasonData.s(t.hou, "name"), dp_w / 2f, dp_h - 40, 14, SeasonGraphics.INK, false);
      text(c, "距" + SeasonData.s(t.next, "name") + " " + t.remaining + " 天", dp_w / 2f, dp_h - 18, 14, SeasonGraphics.MUTED, false);
    } else {
      float size = Math.min(dp_h - 16, dp_w * 0.48f);
      c.save(); c.translate(8, (dp_h - size) / 2f); SeasonGraphics.wheel(c, data, t, size, true); c.restore();
      // Example: width 400 and wheel 134 give x0 150, column width 242 and centre 271.
      float x0 = size + 16, tw = dp_w - size - 24, cx = x0 + tw / 2, cy = dp_h / 2f;
      // Text shrinks on widgets shorter than 160 dp; for example, height 120 gives scale 0.75.
      float s = Math.min(1f, dp_h / 160f);
      text(c, SeasonData.s(t.term, "name"), cx, cy - 43 * s, 27 * s, SeasonGraphics.RED, true, tw);
      text(c, SeasonData.s(t.gua, "fullName"), cx, cy - 12 * s, 16 * s, SeasonGraphics.INK, true, tw);
      text(c, SeasonData.s(t.hou, "name"), cx, cy + 15 * s, 14 * s, SeasonGraphics.INK, false, tw);
      text(c, "距" + SeasonData.s(t.next, "name") + " " + t.remaining + " 天", cx, cy + 40 * s, 13 * s, SeasonGraphics.MUTED, false, tw);
    }
    return bmp;
  }

  private static void text(Canvas c, String value, float x, float y, float size, int color, boolean bold) {
    // getWidth is in bitmap pixels, twice the dp width, so halving it gives the dp width less a 16
    // dp margin.
    text(c, value, x, y, size, color, bold, c.getWidth() / 2f - 16);
  }

  // Draws centered text, shrinking it to fit within max.
  private static void text(Canvas c, String value, float x, float y, float size, int color, boolean bold, float max) {
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    p.setTypeface(Typeface.create("serif", bold ? Typeface.BOLD : Typeface.NORMAL));
    p.setTextSize(size);
    float w = p.measureText(value);
    // Scales the size in proportion; for example, text measuring 200 with max 150 drops to 0.75 of
    // size.
    if (w > max) p.setTextSize(size * max / w);
    p.setTextAlign(Paint.Align.CENTER);
    p.setColor(color);
    // Shifting the baseline by half of ascent plus descent centres the glyphs vertically on y.
    c.drawText(value, x, y - (p.ascent() + p.descent()) / 2, p);
  }
}
