/*
 * Reacts to connectivity broadcasts: when a network is connected, it finds the newest stored
 * update time among all placed widgets and adds the configured refresh interval. If that moment
 * has already passed, it asks WidgetProvider to set a timer, once per stale period.
 */
package se.vallara.YRWidgetLibrary;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		final boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		
		if (isConnected) {
			final int timer = YRWidgetStore.getInt(context, "TIMER");
			final int[] intTimes = context.getResources().getIntArray(R.array.int_timer_menu);
			// The stored TIMER value indexes the menu array, whose entry is converted from seconds
			// to milliseconds, e.g. 1800 becomes 1,800,000.
			final long interval = intTimes[timer] * 1000;
			
			ComponentName myWidget = new ComponentName(context.getApplicationContext(), WidgetProvider.class.getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
			final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);
			long lastUpdateTime = 0;
			
	        // Keeps the largest update time across widgets; with no widgets it stays 0, so
	        // nextUpdate equals the interval alone and lies in the past.
	        for (int i = 0, len = appWidgetIds.length; i < len; i++) {
	        	final long updTime = YRWidgetPrefs.getUpdateTime(context, appWidgetIds[i]);
				if (updTime > lastUpdateTime) {
					lastUpdateTime = updTime;
				}
	        }
			
			final long nextUpdate = interval + lastUpdateTime;
			final long current = System.currentTimeMillis();

			// Schedule an immediate update once if the last update is older than the interval
			if (nextUpdate < current) {
				// The run flag stops repeated broadcasts from scheduling again until a fresh
				// update resets it below.
				if (!run) {
					WidgetProvider.setTimer(context, 1);
					run = true;
				}
			} else {
				run = false;
				if (!running) {
					running = true;
				}
			}
		}
	}
	
	/**
	 * Static, so the flags are shared by every receiver instance across broadcasts.
	 */
	private static boolean running = false, run = false;
	static private int counter = 0;

}
