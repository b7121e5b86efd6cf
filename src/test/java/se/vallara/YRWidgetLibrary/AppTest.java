/*
 * Base class for the widget tests. Before each test it resets three static booleans in app classes
 * to false and sets WidgetUpdate's sleep_time to 5000 ms, then starts a ForecastSite; after each
 * test it settles and stops that site. The helpers place widgets on Robolectric's shadow
 * AppWidgetManager and send update broadcasts or run UpdateAppWidgetTask directly. They then read
 * back the widget view, the meteogram bitmap and the time to the next alarm. The update, redraw
 * and configure helpers call settle before they return, so assertions see the finished result.
 */
package se.vallara.YRWidgetLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.vallara.YRWidgetHD.R;
import se.vallara.stubs.ForecastSite;
import se.vallara.stubs.HomeScreen;

/** Each test starts as a fresh app process, with the forecast site stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * These are the meteogram URLs that the tests compare stored widget locations and Show results
     * against.
     */
    protected static final String STOCKHOLM = "https://www.yr.no/en/content/2-2673730/meteogram.svg";
    protected static final String OSLO = "https://www.yr.no/en/content/1-72837/meteogram.svg";
    /**
     * JUnit creates a new instance for each test, so these fields are read again for every test
     * from Robolectric's application for that test.
     */
    protected final Application context = RuntimeEnvironment.getApplication();
    protected final AppWidgetManager widgets = AppWidgetManager.getInstance(context);
    /**
     * freshProcess assigns it and stopSite stops it. UpdateTest also stops it partway through a
     * test, before a redraw that should fail.
     */
    protected ForecastSite site;

    @Before
    public void freshProcess() throws Exception {
        // Static fields outlive a single test in the same JVM, so a flag set by one test would
        // otherwise carry over into the next.
        ReflectionHelpers.setStaticField(AskPermissions.class, "haveAsked", false);
        ReflectionHelpers.setStaticField(WidgetProvider.class, "notification_init", false);
        ReflectionHelpers.setStaticField(NetworkStateReceiver.class, "run", false);
        // A fixed value keeps the timing-dependent tests repeatable whatever an earlier test left
        // in this field.
        ReflectionHelpers.setStaticField(WidgetUpdate.class, "sleep_time", 5000L);
        site = ForecastSite.start();
    }

    /** A test's AsyncTasks finish within it, so none posts its result into the next test. */
    @After
    public void stopSite() throws Exception {
        // Settling first lets the work queued by the test's last step finish while the site is
        // still up.
        settle();
        site.stop();
    }

    protected static void settle() throws Exception {
        HomeScreen.settle();
    }

    /**
     * A null active network is how the tests take the device offline. UpdateTest expects a "No
     * Network" toast after this.
     */
    protected void disconnect() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** A widget placed on the home screen, configured with url when it is not null. */
    protected int widget(String url) {
        // The widget starts with R.layout.start inflated, so a widget that has never been updated
        // shows the start layout.
        int id = shadowOf(widgets).createWidget(WidgetProvider.class, R.layout.start);
        // With a null url nothing is stored, and the widget stays unconfigured.
        if (url != null) YRWidgetPrefs.setLocation(context, id, url);
        return id;
    }

    /** The update broadcast that the widget host sends for these widgets. */
    protected void update(int... ids) throws Exception {
        // setClass makes the broadcast explicit, so it is delivered to WidgetProvider whatever
        // filters the manifest declares.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        settle();
    }

    /** A forced redraw with the stored URL, as Save and the options screen start it. */
    protected void redraw(int id) throws Exception {
        // Runs the task directly instead of going through a broadcast. The URL is null for a
        // widget that was never configured.
        new UpdateAppWidgetTask().execute(context, widgets, id, YRWidgetPrefs.getLocation(context, id), true, false);
        settle();
    }

    protected View view(int id) {
        return shadowOf(widgets).getViewFor(id);
    }

    protected Bitmap meteogram(int id) {
        Drawable image = ((ImageView) view(id).findViewById(R.id.imageView)).getDrawable();
        // Gives null while the ImageView has no drawable. A drawable that is present is cast to
        // BitmapDrawable.
        return image == null ? null : ((BitmapDrawable) image).getBitmap();
    }

    /** Milliseconds until the next alarm. */
    protected long alarmIn() {
        // peekNextScheduledAlarm gives null when no alarm is set, and this line then throws
        // NullPointerException. Callers compare the result with a 1000 ms tolerance because the
        // clock advances between arming and reading.
        return shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime
                - System.currentTimeMillis();
    }

    /** Location permission granted and a GPS fix at the given place. */
    protected void fixAt(double lat, double lon) {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Location accuracy is in metres.
        fix.setAccuracy(10);
        // The fix is set as the GPS provider's last known location, and the provider was enabled
        // on the line above.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    protected static List<String> entries(Adapter adapter) {
        List<String> names = new ArrayList<>();
        // Each item's toString is used, so suggestions compare as their shown text, for example
        // "Oslo\nCity  (Norway)".
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getItem(i).toString());
        return names;
    }

    protected static List<String> entries(YRConfigure activity) {
        return entries(((ListView) activity.findViewById(R.id.list)).getAdapter());
    }

    protected static void check(YRConfigure activity, int... positions) {
        ListView list = activity.findViewById(R.id.list);
        // Each click toggles that entry. SaveTest checks 0 and 1 twice to go from two checked
        // entries to none.
        for (int position : positions) list.performItemClick(null, position, position);
    }

    /** Checks the entries at positions and presses Show; gives what Show started. */
    protected static Intent show(YRConfigure activity, int... positions) {
        check(activity, positions);
        activity.findViewById(R.id.AppButton01).performClick();
        // Gives null when Show started nothing. Robolectric also removes the intent it returns
        // from its queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected YRConfigure configure(int widgetId) throws Exception {
        Intent intent = new Intent(context, YRConfigure.class);
        // A widgetId of 0 leaves out the extra, which matches a launch from the launcher with no
        // widget to configure.
        if (widgetId != 0) intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs create through resume. The settle that follows lets entries that are filled
        // in later, such as nearby places, appear before the caller reads them.
        YRConfigure activity = Robolectric.buildActivity(YRConfigure.class, intent).setup().get();
        settle();
        return activity;
    }
}
