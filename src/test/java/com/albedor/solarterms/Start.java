/*
 * The README's start: runs the app in Robolectric as the launcher and the home screen would. It
 * opens the launcher's MAIN activity, adds one SeasonWidget per size given in -Dsizes (dp, default
 * 150x150,300x300,400x150), and writes target/start/main.png and one PNG per widget, printing each
 * widget's spoken description. Kept out of the normal test run; run it with
 * mvn -B test -Dtest=Start.
 */
package com.albedor.solarterms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    private static void write(Bitmap b, File f) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + f);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File("target/start");
        dir.mkdirs();

        // The launcher: the package's MAIN/LAUNCHER activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(app, info.activityInfo.name);
        Activity main = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(info.activityInfo.name), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        write(screen, new File(dir, "main.png"));

        // The home screen: binds each widget with its size and asks the provider to draw it.
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        ComponentName provider = new ComponentName(app, SeasonWidget.class);
        int id = 0;
        for (String size : System.getProperty("sizes", "150x150,300x300,400x150").split(",")) {
            String[] wh = size.trim().split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, w);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, h);
            options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES,
                    new ArrayList<>(Arrays.asList(new SizeF(w, h))));
            manager.bindAppWidgetIdIfAllowed(++id, provider, options);
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            shadowOf(Looper.getMainLooper()).idle();
            ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image);
            write(((BitmapDrawable) image.getDrawable()).getBitmap(), new File(dir, "widget-" + w + "x" + h + ".png"));
            System.out.println(size.trim() + " dp: " + image.getContentDescription());
        }
    }
}
