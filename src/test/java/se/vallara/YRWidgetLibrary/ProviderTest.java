/*
 * Tests WidgetProvider and the widget's buttons through real broadcasts and intents. The broadcast
 * helper makes each intent explicit and settles afterwards. One test covers update, alarm firing,
 * disable and enable, delete and resize. Others check that the widget's three buttons open
 * YRWidgetWebView, YRConfigure and YRReload, and that a connectivity change arms an immediate
 * update only while a widget is stale. The last checks that debug notifications appear on
 * YR_CHANNEL only with DEBUG on.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import se.vallara.YRWidgetHD.R;

/** J12 widget lifecycle, J14 widget buttons, J15 network back, J16 debug notifications. */
public class ProviderTest extends AppTest {

    private void broadcast(Intent intent) throws Exception {
        context.sendBroadcast(intent.setClass(context, WidgetProvider.class));
        settle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void updateAlarmEnableDisableDeleteAndResize() throws Exception {
        int first = widget(STOCKHOLM), unconfigured = widget(null);
        update(first, unconfigured);
        // The configured widget gets widget_layout, while the unconfigured one keeps the start
        // view.
        assertEquals(R.id.widget_layout, view(first).getId());
        assertEquals(R.id.widget_start, view(unconfigured).getId());
        // 1800 s is 30 minutes, the interval armed after an update.
        assertEquals(1800 * 1000, alarmIn(), 1000);

        int second = widget(STOCKHOLM);
        // second was added after the first update. Firing the alarm still gives it widget_layout,
        // so the alarm updates widgets added since.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        settle();
        assertEquals(R.id.widget_layout, view(second).getId());

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // Disabling removes every scheduled alarm, and enabling arms the 30-minute alarm again.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(1800 * 1000, alarmIn(), 1000);

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second));
        // Deleting clears both the location and the update time for that widget id.
        assertNull(YRWidgetPrefs.getLocation(context, second));
        assertEquals(0, YRWidgetPrefs.getUpdateTime(context, second));

        // Zeroing the update time lets the check after the broadcast prove that a resize redraws
        // the widget.
        YRWidgetPrefs.storeUpdateTime(context, first, 0);
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertTrue(YRWidgetPrefs.getUpdateTime(context, first) > 0);
    }

    @Test
    public void widgetButtonsOpenTheWebViewTheConfigureScreenAndReload() throws Exception {
        int id = widget(STOCKHOLM);
        redraw(id);
        view(id).performClick();
        Intent web = shadowOf(context).getNextStartedActivity();
        // The click on the widget root starts the web view; its page is read through
        // WebViewTest.page.
        String page = WebViewTest.page(Robolectric.buildActivity(YRWidgetWebView.class, web).setup().get());
        // The link is STOCKHOLM without "/meteogram.svg", and the image source is the full URL.
        assertTrue(page, page.contains("<A HREF=https://www.yr.no/en/content/2-2673730><IMG SRC=" + STOCKHOLM));

        view(id).findViewById(R.id.widgetButton).performClick();
        Intent search = shadowOf(context).getNextStartedActivity();
        assertEquals(YRConfigure.class.getName(), search.getComponent().getClassName());
        // The search button opens YRConfigure for this widget, passing its id.
        assertEquals(id, search.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        YRWidgetPrefs.storeUpdateTime(context, id, 0);
        view(id).findViewById(R.id.reloadButton).performClick();
        Intent reload = shadowOf(context).getNextStartedActivity();
        // YRReload is finishing right after onCreate. The settle then lets the update it started
        // raise the update time from 0.
        assertTrue(Robolectric.buildActivity(YRReload.class, reload).create().get().isFinishing());
        settle();
        assertTrue(YRWidgetPrefs.getUpdateTime(context, id) > 0);
    }

    @Test
    public void aStaleWidgetGetsOneImmediateUpdateWhenTheNetworkComesBack() throws Exception {
        widget(STOCKHOLM);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // A new widget has never been updated, so the connectivity broadcast arms an alarm about 0
        // ms out.
        assertEquals(0, alarmIn(), 1000);

        WidgetProvider.setTimer(context);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        // After setTimer re-arms the 30-minute alarm, a second connectivity broadcast leaves it in
        // place.
        assertEquals(1800 * 1000, alarmIn(), 1000);
    }

    @Test
    public void debugNotificationsArePostedOnTheAppChannelOnlyWithDebugOn() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        redraw(widget(null));
        // With DEBUG off, redrawing an unconfigured widget posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        YRWidgetStore.storeKey(context, "DEBUG", true);
        redraw(widget(null));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // With DEBUG on, exactly one notification is posted, on YR_CHANNEL, and the channel's name
        // and description come from string resources.
        assertEquals(1, posted.size());
        assertEquals("YR_CHANNEL", posted.get(0).getChannelId());
        NotificationChannel channel = manager.getNotificationChannel("YR_CHANNEL");
        assertEquals(context.getString(R.string.channel_name), channel.getName().toString());
        assertEquals(context.getString(R.string.channel_description), channel.getDescription());
    }
}
