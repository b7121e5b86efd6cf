/*
 * Stand-in for the home screen that hosts widgets: nothing else plays it under Robolectric. It
 * starts the forecast site stand-in, places one widget for the app's WidgetProvider, opens the
 * widget's configure screen as a launcher does, checks the first place, presses Save, lets the
 * update run and prints what the widget then shows. Run by the README's start command.
 */
package se.vallara.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import se.vallara.YRWidgetHD.R;
import se.vallara.YRWidgetLibrary.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() throws Exception {
        ForecastSite site = ForecastSite.start();
        Context context = RuntimeEnvironment.getApplication();
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.start);
        settle();

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.getPackageName());
        ResolveInfo screen = context.getPackageManager().queryIntentActivities(configure, 0).get(0);
        configure.setClassName(context, screen.activityInfo.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(
                Class.forName(screen.activityInfo.name).asSubclass(Activity.class), configure).setup().get();
        ListView list = activity.findViewById(R.id.list);
        System.out.println("Home screen: widget " + widgetId + " configured with " + list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.SaveButton).performClick();
        settle();

        System.out.println(describe(context, widgetId));
        site.stop();
    }

    /** Waits for the app's AsyncTasks to finish their background part, then runs the main thread's work. */
    public static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(120, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What the widget shows: its layout, stored URL, image or text. */
    public static String describe(Context context, int widgetId) {
        View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
        String url = context.getSharedPreferences("se.vallara.YRWidget.WidgetProvider", 0)
                .getString("PREFS" + widgetId, null);
        StringBuilder text = new StringBuilder("Widget " + widgetId + ": layout "
                + context.getResources().getResourceEntryName(view.getId()) + "\n  stored URL: " + url);
        ImageView image = view.findViewById(R.id.imageView);
        if (image != null && image.getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            text.append("\n  meteogram: ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight());
        }
        TextView start = view.findViewById(R.id.textViewStart);
        if (start != null) text.append("\n  text: ").append(start.getText().toString().replace('\n', ' '));
        CharSequence error = ShadowToast.getTextOfLatestToast();
        return text.append("\n  error: ").append(error == null ? "none" : error.toString().replace('\n', ' ')).toString();
    }
}
