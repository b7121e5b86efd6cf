/*
 * Runs one widget refresh off the main thread. doInBackground unpacks six positional arguments and
 * may replace the stored forecast URL with one found for the device's current position. It then
 * hands the URL to WidgetUpdate.updateAppWidget. Any error text that call returns is shown as a
 * short toast in onPostExecute, which runs on the main thread.
 */
package se.vallara.YRWidgetLibrary;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;

// Update the Widget
class UpdateAppWidgetTask extends AsyncTask<Object, Void, String> {

    @SuppressWarnings("unused")
    private final static String LOG_TAG = "YR Widget";
    /**
     * Set in doInBackground so that onPostExecute can use it for the toast.
     */
    Context context;
    Boolean debug = false;

    @Override
    protected String doInBackground(Object... params) {

        // Callers must pass, in this order, a Context, an AppWidgetManager, an int widget id, a
        // String URL, a Boolean forced flag and a Boolean auto flag; a wrong type or a shorter
        // array fails here with a cast or index exception.
        context = (Context) params[0];
        AppWidgetManager appWidgetManager = (AppWidgetManager) params[1];
        int appWidgetId = (int) params[2];
        String url = (String) params[3];
        Boolean forced_update = (Boolean) params[4];
        Boolean auto_update = (Boolean) params[5];


        if(debug)Log.d(LOG_TAG,"UpdateWidetTask: doInBackground() url="+url);
        if(debug)WidgetProvider.showNotification(context,"UpdateWidetTask: doInBackground()", url);
        // Auto location needs both the caller's flag and the stored AUTO_LOCATION key; if there is
        // no position or the lookup yields null, the url passed in is used unchanged.
        if(auto_update)
        {
            if(debug)Log.d(LOG_TAG,"UpdateWidetTask doInBackground auto_update ");
            if(YRWidgetStore.getKey(context, "AUTO_LOCATION",false))
            {
                Location location = YRConfigure.getCurrentLocation(context);
                if(location != null)
                {
                    String new_url = null;
                    try {
                        new_url = WidgetLocation.getUrlForLocation(location, YRConfigure.getLanguage(context),YRWidgetStore.getKey(context, "NEWLOOK",true));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(debug)Log.d(LOG_TAG,"UpdateWidetTask doInBackground Auto location url="+url);
                    if(new_url != null)
                    {
                        // Stores the new URL for this widget, so later updates start from the
                        // located place.
                        YRWidgetPrefs.setLocation(context, appWidgetId, new_url);
                        url = new_url;
                    }
                }
                else
                {
                    if(debug)Log.d(LOG_TAG,"UpdateWidetTask doInBackground location=");
                }
            }
        }

        if(debug)Log.d(LOG_TAG,"UpdateAppWidgetTask: doInBackGround()url="+url);
        String error = WidgetUpdate.updateAppWidget(context, appWidgetManager, appWidgetId, url, forced_update);

        return error;
    }

    @Override
    protected void onPostExecute(String error) {
        if(error != null )
        {
            Toast.makeText(this.context, error, Toast.LENGTH_SHORT).show();
        }
    }
}
