/*
 * Drives the widget refresh cycle. onUpdate starts an UpdateAppWidgetTask for each widget that has
 * a stored location and arms a one-shot alarm. When the alarm fires, its broadcast carries the
 * action in provider and comes back through onReceive into onUpdate, so the cycle repeats.
 * startIntent connects a widget's views to the web view, the configuration screen and the reload
 * screen. Deleting widgets clears their stored state, disabling the provider cancels the alarm,
 * and a change of widget options forces an immediate refresh.
 */
package se.vallara.YRWidgetLibrary;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import se.vallara.YRWidgetHD.R;

public class WidgetProvider extends AppWidgetProvider 
{
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "YR Widget";
	/**
	 * Each debug notification takes the next id, so a new one never replaces the last; the count
	 * starts again when the process restarts.
	 */
	private static int counter = 10000;
	private static String provider= "YRWidgetProvider";
	private static  Boolean debug = false;
	/**
	 * Starts false; createNotificationChannel sets it to true, so the channel is created at most
	 * once per process.
	 */
	private static  Boolean notification_init = debug;

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Boolean forced_update=false;
		Boolean auto_update = YRWidgetStore.getKey(context, "AUTO_LOCATION", false);
		// Counts only widgets with a stored location and stops at 2, since any count above one
		// turns auto location off. Example: three configured widgets break the loop at 2, and all
		// of them then update with their stored URLs.
		int num_ids = 0;
		for (int appWidgetId : appWidgetIds) {
			if ((YRWidgetPrefs.getLocation(context, appWidgetId)) != null)
			{
				num_ids++; // For the moment we only support auto loction for one widget
				if(num_ids > 1)
					break;
			}
		}

		if((num_ids>1) && (YRWidgetStore.getKey(context, "AUTO_LOCATION" , false)))
			auto_update=false;

		if(debug)showNotification(context, "WidgetProvider: onUpdate() ", "");

		for (int appWidgetId : appWidgetIds)

			if ((YRWidgetPrefs.getLocation(context, appWidgetId)) != null)
			{
			 	UpdateAppWidgetTask task = new UpdateAppWidgetTask();
				// The argument order must match the unpacking in UpdateAppWidgetTask; this path
				// never forces the update.
				task.execute(context, appWidgetManager,appWidgetId,YRWidgetPrefs.getLocation(context, appWidgetId),forced_update,auto_update);
			}
		// The alarm fires only once, so each update arms the next one.
		setTimer(context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}


	static void startIntent(Context context, RemoteViews views,int appWidgetId, int id){
		{
			// Each intent gets a data URI that holds the widget id. PendingIntent matching ignores
			// extras, so without the URI all widgets would share one PendingIntent with request
			// code 0, and FLAG_UPDATE_CURRENT would overwrite its widget id.
			Intent i = new Intent(context, YRWidgetWebView.class);

			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			i.setData(Uri.withAppendedPath(Uri.parse(YRConfigure.URI_SCHEME + "://widget/id/"), String.valueOf(appWidgetId)));
			i.putExtra("fromWidget", true);
			PendingIntent pending = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(id, pending);

			Intent k = new Intent(context, YRConfigure.class);
			k.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			k.setData(Uri.withAppendedPath(Uri.parse(YRConfigure.URI_SCHEME2 + "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent pending_conf = PendingIntent.getActivity(context, 0, k, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widgetButton, pending_conf);

			Intent l = new Intent( context, YRReload.class);
			l.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			l.setData(Uri.withAppendedPath(Uri.parse(YRConfigure.URI_SCHEME3 + "://widget/id/"), String.valueOf(appWidgetId)));
			PendingIntent pending_reload = PendingIntent.getActivity( context, 0, l, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.reloadButton, pending_reload);


		}
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Remove update time for all removed widgets
		for (int appWidgetId : appWidgetIds) {
			// Zeroes the stored update time and then removes the rest of the widget's stored
			// state.
			YRWidgetPrefs.storeUpdateTime(context, appWidgetId, 0L);
			YRWidgetPrefs.deleteStateForId(context,appWidgetId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
  		// The platform calls onDisabled when the last widget instance is removed, so no alarm is
  		// left to wake an empty provider.
  		cancelAlarm(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		setTimer(context);
	}



	@Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
    		int appWidgetId, Bundle newOptions) {

		if(debug)Log.d(LOG_TAG,"WidgetProvider: onAppWidgetOptionsChanged()");
		Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);

		// Extract the widget dimensions
		int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

		if(debug)Log.d(LOG_TAG,"WidgetProvider: onAppWidgetOptionsChanged() minWidth="+minWidth+" minHeight="+minHeight+" ratio:" + minWidth*10/minHeight);

		UpdateAppWidgetTask task = new UpdateAppWidgetTask();
		// Forces the update after a resize and turns auto location off for it.
		task.execute(context, appWidgetManager,appWidgetId,YRWidgetPrefs.getLocation(context, appWidgetId),true,false);


		super.onAppWidgetOptionsChanged(context,appWidgetManager,appWidgetId,newOptions);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the alarm's own action leads to this full update; any other broadcast goes to the
		// base class, which sends standard widget events to the callbacks above.
		if (provider.equalsIgnoreCase(intent.getAction())) {

			// Called from AlarmManager: get an instance of the AppWidgetManager

			ComponentName comp = new ComponentName(context, getClass().getName());
			AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			// Ask that all instances of your widget provider be updated
			onUpdate(context, mgr, mgr.getAppWidgetIds(comp));
		}
		else {
			super.onReceive(context, intent);
		}

	}



	public static void setAlarm(Context context, long mseconds)
	{
		// here we set when our next update occurs
		Intent intent = new Intent(provider);
		intent.setClass(context, WidgetProvider.class);
		// The same action, class and request code 0 make this PendingIntent match the one in
		// cancelAlarm. Setting an alarm again with it replaces the one still pending, so only one
		// alarm is ever pending.
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// An RTC alarm does not wake the device; if it falls due while the device sleeps, it is
		// delivered when the device next wakes.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + mseconds, pending_intent);
	}

	// Cancel all alarm we might have set
	public static void cancelAlarm(Context context)
	{

		Intent intent = new Intent(provider);
		intent.setClass(context, WidgetProvider.class);
		PendingIntent pending_intent = PendingIntent.getBroadcast(context, 0, intent,  PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pending_intent);
	}

	public static void setTimer(Context context, long next_update)
	{
		setAlarm(context,next_update);
	}

	public static void setTimer(Context context)
	{
		int number = YRWidgetStore.getInt(context, "TIMER");
		// TIMER holds an index into int_timer_menu, whose values are seconds. Example: an entry of
		// 1800 gives 1,800,000 ms.
		setAlarm(context, context.getResources().getIntArray(R.array.int_timer_menu)[number] * 1000);
	}

	public static String timeString(long value)
	{
		long diff =value/1000;
		// Example: 3,725,000 ms is 3725 s, formatted as "1:02:05"; hours do not wrap at 24.
		return String.format("%d:%02d:%02d",diff/(60*60) ,(diff%(60*60)) /60, diff % 60 );
	}

	public static void showNotification(Context context, String title, String text)
	{
		if(YRWidgetStore.getKey(context,"DEBUG",false)) {
			// Notifications are built only when the stored DEBUG key is set, and the channel is
			// created before the first one.
			if(!notification_init)
				createNotificationChannel(context);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(title)
					.setContentText(text)
					.setPriority(NotificationCompat.PRIORITY_DEFAULT);

// notificationId is a unique int for each notification
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(counter++, builder.build());
		}

	}
	// Create the NotificationChannel, but only on API 26+ because
	// the NotificationChannel class is new and not in the support library
	private static final String CHANNEL_ID = "YR_CHANNEL";

	private static void createNotificationChannel(Context context) {
		notification_init = true;
		// Notification channels exist only from API 26; on older versions only the flag is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
}
