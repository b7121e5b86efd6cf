/*
 * Keeps per-widget and global state in the same SharedPreferences file that YRWidgetStore uses;
 * keys here start with "PREFS" and YRWidgetStore's keys start with "FAV". Per-widget keys join the
 * prefix, an optional name and the widget id, so widget 12 has its URL under "PREFS12", its update
 * time under "PREFStime12" and its width under "PREFSwidth12". The last known position is global:
 * as text under "PREFSposition" and as longitude and latitude under "PREFSlon" and "PREFSlat".
 * Each getter falls back to a default when its key is missing, so callers can read before anything
 * was stored.
 */
package se.vallara.YRWidgetLibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------
// Store widget preferencies
//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------

public class YRWidgetPrefs {

    /**
     * This file is shared with YRWidgetStore, so keys from both classes live together and only the
     * prefixes keep them apart.
     */
    private static final String PREFS_NAME = "se.vallara.YRWidget.WidgetProvider";
    private static final String PREF_PREFIX_KEY = "PREFS";

    //------------------------------------------------------------------------------------------
    // Store the URL. Indexed with AppWidget ID
    //------------------------------------------------------------------------------------------
    static void setLocation(Context context, int appWidgetId, String text_url) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, unlike the apply calls elsewhere here, so the URL is
        // persisted before the method returns; its boolean result is ignored.
        prefs.putString(PREF_PREFIX_KEY + appWidgetId, text_url); // Store URL with widgetID
        prefs.commit();
    }

    //------------------------------------------------------------------------------------------
    // Load widget preferences
    //------------------------------------------------------------------------------------------
    static String getLocation(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns null when the widget has no stored URL, which YROptions and YRWidgetWebView test
        // for.
        String url = prefs.getString(PREF_PREFIX_KEY + appWidgetId, null);
        if (url != null) {
            return url;  // return stored URL
        } else {
            return null;         // return NULL if not exists
        }
    }

    //------------------------------------------------------------------------------------------
    // Get state of checkbox
    //------------------------------------------------------------------------------------------
    static boolean getChecked(Context context, int appWidgetId,String Key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The checkbox name sits between the prefix and the id, e.g. Key "X" for widget 5 is
        // stored under "PREFSX5"; a box never stored reads as false.
        Boolean bol = prefs.getBoolean(PREF_PREFIX_KEY + Key + appWidgetId, false);
        return bol;
    }

    //------------------------------------------------------------------------------------------
    // Store the state of the checkbox
    //------------------------------------------------------------------------------------------
    protected static void storeChecked(Context context, int appWidgetId, String Key, boolean checked) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_PREFIX_KEY + Key + appWidgetId, checked); // Store check_box with widgetID
        prefs.apply();
    }

    //------------------------------------------------------------------------------------------
    // Load spinner position
    //------------------------------------------------------------------------------------------
    static int getSpinnerPos(Context context, int appWidgetId) {
        String Key="spinner";
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // -1 marks a widget whose spinner position was never stored.
        int pos = prefs.getInt(PREF_PREFIX_KEY + Key + appWidgetId, -1);
        return pos;
    }

    //------------------------------------------------------------------------------------------
    // Store spiner position
    //------------------------------------------------------------------------------------------
    protected static void storeSpinnerPos(Context context, int appWidgetId, int pos) {
        String Key="spinner";
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + Key + appWidgetId, pos);
        prefs.apply();
    }

    //------------------------------------------------------------------------------------------
    // Changes sizes for the widget
    //------------------------------------------------------------------------------------------
    protected static void storePrefWidth(Context context, int appWidgetId,boolean checked) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // getPrefWidth returns false for a widget whose width flag was never stored.
        prefs.putBoolean(PREF_PREFIX_KEY + "width" + appWidgetId, checked);
        prefs.apply();
    }
    //------------------------------------------------------------------------------------------
    // Changes sizes for the widget
    //------------------------------------------------------------------------------------------
    static boolean getPrefWidth(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(PREF_PREFIX_KEY + "width" + appWidgetId, false);
    }
    /**
     * Removes only the widget's URL key "PREFS"+id, after which getLocation returns null for that
     * id; its time, width, spinner and checkbox entries stay in the file.
     */
    static void deleteStateForId(Context context,int widgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + widgetId);
        prefs.apply();
    }
    //------------------------------------------------------------------------------------------
    // Get update time
    //------------------------------------------------------------------------------------------
    static String getUpdateDate(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Long Time = prefs.getLong(PREF_PREFIX_KEY + "time" + appWidgetId, 0);
        // 0 is the default for a missing key, so a widget that was never updated shows "Never".
        if (Time == 0) return "Never";
        Date date = new Date(Time);
        // Formats in the device's default time zone as year/month/day followed by hours:minutes on
        // a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return sdf.format(date);
    }

    //------------------------------------------------------------------------------------------
    // Update time in millisec
    //------------------------------------------------------------------------------------------
    static long getUpdateTime(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns the milliseconds stored by storeUpdateTime, or 0 when nothing was stored.
        return prefs.getLong(PREF_PREFIX_KEY + "time" + appWidgetId, 0);
    }

    //------------------------------------------------------------------------------------------
    // Store update time
    //------------------------------------------------------------------------------------------
    protected static void storeUpdateTime(Context context, int appWidgetId,long now) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putLong(PREF_PREFIX_KEY +"time"+appWidgetId, now);
        prefs.apply();
    }

    //------------------------------
    // Store the current position
    //------------------------------
    protected static void storePosition(Context context,String position) {
        // The text form and the lon/lat form of the position are separate keys, so storing one
        // does not update the other.
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putString(PREF_PREFIX_KEY+"position", position);
        prefs.apply();
    }

    //---------------------------------------
    // Get the current position
    //---------------------------------------
    static String getPosition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no position was stored.
        String location = prefs.getString(PREF_PREFIX_KEY+"position", "");
        return location;
    }

    //---------------------------------------
    // Get the current position  (longitude)
    //---------------------------------------
    protected static double getPositionLon(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // SharedPreferences has no double type, so the value is kept as its raw IEEE 754 bits in a
        // long and converted back here; a missing key gives bits 0, which is 0.0.
        return Double.longBitsToDouble(prefs.getLong(PREF_PREFIX_KEY+"lon",0));
    }

    //---------------------------------------
    // Get the current position  (latitude)
    //---------------------------------------
    protected static double getPositionLat(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return Double.longBitsToDouble(prefs.getLong(PREF_PREFIX_KEY+"lat",0));
    }

    //---------------------------------------
    // Store  current position (lon/lat)
    //---------------------------------------
    protected static void storePosition(Context context,double lon,double lat) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // doubleToLongBits keeps the exact value, so getPositionLon and getPositionLat return
        // precisely what was stored; both coordinates go out in one apply.
        prefs.putLong(PREF_PREFIX_KEY+"lon", Double.doubleToLongBits(lon));
        prefs.putLong(PREF_PREFIX_KEY+"lat", Double.doubleToLongBits(lat));
        prefs.apply();
    }


    static void loadAllTitlePrefs(Context context, ArrayList<Integer> appWidgetIds,ArrayList<String> texts) {

    }
}
