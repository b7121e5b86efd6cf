/*
 * Checks the app's entry points without AppTest's setup, so no static fields are reset and no
 * ForecastSite runs. The launch intent opens YRConfigure, where checking an entry enables Show but
 * not Save. The six activities and receivers named here are declared. The provider metadata names
 * YRConfigure as the configure activity and R.layout.start as the initial layout. YRConfigure also
 * answers APPWIDGET_CONFIGURE, and a new widget shows widget_start.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import se.vallara.YRWidgetHD.R;

/** J1: the manifest, the launcher and the widget host's configure step. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensPlaceListWhereCheckingEnablesShowOnly() {
        // The launch intent comes from the manifest's launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(YRConfigure.class.getName(), launch.getComponent().getClassName());
        YRConfigure activity = Robolectric.buildActivity(YRConfigure.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Stockholm", list.getAdapter().getItem(0));
        // Show stays disabled until an entry is checked.
        assertFalse(activity.findViewById(R.id.AppButton01).isEnabled());

        list.performItemClick(null, 0, 0);
        assertTrue(activity.findViewById(R.id.AppButton01).isEnabled());
        // The launch carries no widget id, so Save stays disabled even with one entry checked,
        // unlike in SaveTest.
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
    }

    @Test
    public void addedWidgetIsConfiguredByYRConfigureAndStartsOnStartLayout() throws Exception {
        // Without these flags, info.activities and info.receivers would be null.
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        List<String> components = new ArrayList<>();
        for (ActivityInfo a : info.activities) components.add(a.name);
        for (ActivityInfo r : info.receivers) components.add(r.name);
        for (Class<?> c : new Class<?>[] {YRConfigure.class, YRWidgetWebView.class, YROptions.class,
                YRReload.class, WidgetProvider.class, NetworkStateReceiver.class}) {
            assertTrue(c.getName(), components.contains(c.getName()));
        }

        ActivityInfo provider = context.getPackageManager().getReceiverInfo(
                new ComponentName(context, WidgetProvider.class), PackageManager.GET_META_DATA);
        XmlResourceParser xml = provider.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.getEventType() != XmlPullParser.START_TAG) xml.next();
        // This is the standard Android attribute namespace, where configure and initialLayout are
        // defined.
        String ns = "http://schemas.android.com/apk/res/android";
        assertEquals(YRConfigure.class.getName(), xml.getAttributeValue(ns, "configure"));
        // A missing attribute gives 0, and the assertion that follows would then fail.
        int initialLayout = xml.getAttributeResourceValue(ns, "initialLayout", 0);
        assertEquals(R.layout.start, initialLayout);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context.getPackageName());
        assertEquals(YRConfigure.class.getName(),
                context.getPackageManager().queryIntentActivities(configure, 0).get(0).activityInfo.name);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // The widget is created with the layout read from the metadata, so the expected start view
        // follows the declaration.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, initialLayout);
        assertEquals(R.id.widget_start, shadowOf(manager).getViewFor(id).getId());
    }
}
