/*
 * Redraws one widget without showing any screen: it reads the widget id from the launching intent,
 * looks up that widget's stored URL, starts UpdateAppWidgetTask with both trailing flags true and
 * finishes at once.
 */
package se.vallara.YRWidgetLibrary;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.os.Bundle;

//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------
// Reload widget when pressing widget
//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------
public class YRReload extends Activity{
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b=getIntent().getExtras();
        // A missing id falls back to AppWidgetManager.INVALID_APPWIDGET_ID, and the stored URL is
        // then looked up for that id.
        int mAppWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String url= YRWidgetPrefs.getLocation(this,mAppWidgetId);
        AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(this);
        new UpdateAppWidgetTask().execute(this,appWidgetManager,mAppWidgetId,url,true,true);
        finish();
    }
}
