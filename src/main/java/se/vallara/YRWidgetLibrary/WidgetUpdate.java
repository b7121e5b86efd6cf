/*
 * Refreshes a home-screen widget by downloading an SVG meteogram, rendering it to a bitmap fitted
 * to the widget's aspect ratio, saving it as a PNG in app-private storage and pushing it into the
 * widget's RemoteViews. updateAppWidget drives the work: it checks connectivity, then getUrlBitmap
 * fetches and renders with retries, and loadUri saves and shows the result. On any failure,
 * loadOldFile shows the last saved PNG and a retry timer is set. The static sleep_time is shared
 * across calls, so the first failure after a success retries after 5 seconds and later failures
 * wait SLEEP_TIME.
 */
package se.vallara.YRWidgetLibrary;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import se.vallara.YRWidgetHD.R;

public class WidgetUpdate {
    private final static String LOG_TAG = "YR Widget";
    /**
     * Long retry delay in milliseconds (15 minutes), used after a failure that follows another
     * failure.
     */
    protected  static long  SLEEP_TIME = 15*60*1000;
    private static long sleep_time = 5*1000;  // retry delay, reset to 5 seconds after a successful update
    private final static String NAME0= "yr_bitmap-0-";// file names for the stored widget bitmap
    private final static String NAME1= "yr_bitmap-1-";
    private static boolean debug=false;

    /**
     * Returns null when the widget was refreshed from the network, otherwise a message saying why
     * it was not; the caller can tell success only by the null.
     */
    static String updateAppWidget(Context context,
                                  AppWidgetManager appWidgetManager,
                                  int appWidgetId,
                                  String url, boolean showOld) {
        String error=null; // return null if succeed, or will return error message
        if (isNetworkAvailable(context)) {
            Bitmap myBitmap = null;

            try {
                if (url == null) {
                    error="YR Widget not configured";
                    showError(context, appWidgetManager, appWidgetId, "YR Widget\nNot Configured");
                } else {
                    // Throws if no bitmap could be made after all attempts, which skips straight
                    // to the catch below so nothing is saved or shown from this call.
                    myBitmap = getUrlBitmap(context, appWidgetManager, url, appWidgetId);
                    if(debug){
                        WidgetProvider.showNotification(context, "Load URL:", url);
                    }
                    // Saves the bitmap to a file and shows it in the widget; a failed save also
                    // lands in the catch below.
                    loadUri(context, appWidgetManager, myBitmap, appWidgetId);

                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                    WidgetProvider.startIntent(context, remoteViews, appWidgetId, R.id.widget_layout);
                    // Only reached when both download and save succeeded, so the next failure
                    // again gets the quick 5-second retry.
                    sleep_time=5*1000; // If Success the reset sleep time
                }

            } catch (Exception e) {
                // For a download failure this is the multi-line "Failed to load image" text built
                // in getUrlBitmap.
                error = e.getMessage();
                if(debug) {
                    WidgetProvider.showNotification(context, "Load Old ", e.getMessage());
                }
                loadOldFile(context, appWidgetId, appWidgetManager, e.getMessage());
                // The first failure after a success is retried after 5 seconds; because the next
                // line raises sleep_time, later failures wait 15 minutes until a success resets
                // it.
                WidgetProvider.setTimer(context, sleep_time);    // Set short timer
                sleep_time=SLEEP_TIME;  // next retry uses SLEEP_TIME
            }

        }else { // No Network
            // The stored "TIMER" value indexes the refresh-interval menu, whose entries are in
            // seconds, hence the multiplication to milliseconds.
            int index = YRWidgetStore.getInt(context, "TIMER");
            long updateTime = context.getResources().getIntArray(R.array.int_timer_menu)[index] * 1000;

            // The reload button is shown only once more than two refresh periods have passed since
            // the last successful download; with a 1800-second interval, that means more than one
            // hour.
            if ((updateTime + updateTime + YRWidgetPrefs.getUpdateTime(context, appWidgetId) < System.currentTimeMillis())) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
                reloadButton(context, remoteViews, true);
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            }

            if(debug) WidgetProvider.showNotification(context, "WidgetUpdate", "No Network");

            WidgetProvider.setTimer(context, sleep_time);    // Set short timer
            sleep_time=SLEEP_TIME;  // next retry uses SLEEP_TIME

            error = "No Network";
        }

        return error;
    }

    /**
     * Reports whether an active network can carry traffic: Wi-Fi, cellular, Ethernet or Bluetooth
     * from API 23, or simply "connected" on older releases.
     */
    private static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = null;
        // Below API 23 there is no getActiveNetwork, so the active network's info is asked instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            network = connectivityManager.getActiveNetwork();
        } else {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
        boolean activeNetwork=false;

        // With no active network, or no capabilities reported for it, the result stays false.
        if (network != null) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
            if(nc != null){
                activeNetwork = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)||
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH);

            }
        }
        return  activeNetwork;
    }


    /**
     * Shows the search button unless the stored "SEARCH_BUTTON" flag is true; an absent flag
     * counts as false, so the button is visible by default.
     */
    private static void searchButton(Context context, RemoteViews remoteViews){
        if(YRWidgetStore.getKey(context, "SEARCH_BUTTON", false)) {
            remoteViews.setViewVisibility(R.id.widgetButton, View.INVISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.widgetButton, View.VISIBLE);
        }
    }


    private static void reloadButton(Context context, RemoteViews remoteViews, Boolean show){
        if(debug) WidgetProvider.showNotification(context, "WidgetUpdate", "show reload button");
        if(show) {
            remoteViews.setViewVisibility(R.id.reloadButton, View.VISIBLE);
        }else{
            remoteViews.setViewVisibility(R.id.reloadButton, View.INVISIBLE);
        }
    }

    /**
     * Falls back to the last saved image for this widget, checking the first file name before the
     * second because loadUri alternates between them.
     */
    private static void loadOldFile(Context context, int appWidgetId, AppWidgetManager appWidgetManager, String error) {
        // show image messages that exist
        Boolean show = false;
        File file = context.getFileStreamPath(NAME0 + appWidgetId + ".png");
        if (file.exists()) {
            show = true;
        } else {
            file = context.getFileStreamPath(NAME1 + appWidgetId + ".png");
            if (file.exists()) {
                show = true;
            }
        }

        if (show) {
            if(debug) Log.d(LOG_TAG, "WidgetUpdate: loadOldUR (showOld)");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetProvider.startIntent(context, remoteViews, appWidgetId, R.id.widget_layout);

            Bitmap myBitmap = BitmapFactory.decodeFile(file.toString());
            remoteViews.setImageViewBitmap(R.id.imageView, myBitmap);

            int index = YRWidgetStore.getInt(context, "TIMER");
            long updateTime = context.getResources().getIntArray(R.array.int_timer_menu)[index] * 1000;
            // Within one refresh period of the last successful download the image counts as
            // current and the reload button stays hidden; after that it is shown.
            if (updateTime + YRWidgetPrefs.getUpdateTime(context, appWidgetId) > System.currentTimeMillis()) {
                reloadButton(context,remoteViews,false);
            }else{
                reloadButton(context,remoteViews,true);
            }

            searchButton(context,remoteViews);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } else {
            // With no saved image there is nothing to display, so the failure is only reported as
            // a notification and the widget keeps its current view.
            WidgetProvider.showNotification(context, "Error loading: ", error);
        }

    }


    /**
     * Uses the separate start layout, not the image layout, to show a text message in place of the
     * meteogram.
     */
    private static void showError(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String message) {
        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.start);
        WidgetProvider.startIntent(context, remoteViews, appWidgetId, R.id.widget_start);

        remoteViews.setTextViewText(R.id.textViewStart, message);

        WidgetProvider.showNotification(context, "Could not load", message);
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    private static void loadUri(Context context, AppWidgetManager appWidgetManager, Bitmap bitmap, int appWidgetId) throws Exception {

        // use the second file name if the first one existed
        try {
            String yr_name=NAME0 + appWidgetId + ".png";
            // deleteFile returns true only if the first name existed. Successive saves therefore
            // go to the first name, then the second, then the first again, and so on. The older
            // file under the second name is left in place until it is overwritten.
            if(context.deleteFile(yr_name)) {
                yr_name=NAME1 + appWidgetId + ".png";
            }

            FileOutputStream out = context.openFileOutput(yr_name, Context.MODE_PRIVATE);
            // For PNG the quality argument is ignored, because the format is lossless. On failure
            // the stream is closed and the partial file removed before the exception is raised.
            if(!bitmap.compress(Bitmap.CompressFormat.PNG, 10, out)){
                Toast.makeText(context, "Failed to load image", Toast.LENGTH_LONG).show();
                out.close();
                context.deleteFile(yr_name);
                // Passed on by this method's own catch below, so the caller shows the old file and
                // sets the retry timer.
                throw new Exception("Failed to compress bitmap");
            }
            out.close();

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetProvider.startIntent(context, remoteViews, appWidgetId, R.id.widget_layout);
            remoteViews.setImageViewBitmap(R.id.imageView, bitmap);
            // A fresh image has just been stored, so the reload button is hidden unconditionally
            // here.
            remoteViews.setViewVisibility(R.id.reloadButton, View.INVISIBLE);

            searchButton(context,remoteViews);

            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);


        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to load image " + e.toString());
            WidgetProvider.showNotification(context, "Failed to load image", e.toString());
            // Rethrown after reporting so that updateAppWidget still takes its fallback path.
            throw e;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    private static Bitmap getUrlBitmap(final Context context, AppWidgetManager appWidgetManager, String stringUrl, int appWidgetId) throws Exception {
        String error_msg="";
        Bitmap myBitmap = null;
        // The widget's minimum width and height from its current options set the target aspect
        // ratio for the rendered image.
        Bundle myOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        // Get the value of OPTION_APPWIDGET_MIN_WIDTH
        int width = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Get the value of OPTION_APPWIDGET_MIN_HEIGHT
        int height = myOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        float ratio=0;
        // When the stored "WIDTH" flag is false (its default is true), the image is narrowed to
        // the widget's shape; otherwise ratio stays 0 and is never used.
        if (!YRWidgetStore.getKey(context, "WIDTH", true)) {
            ratio= (float)width/height;  // keep the widget's ratio
        }

        int MAX_TRIES=4;

        // The loop starts at 1 and stops below MAX_TRIES, so there are three attempts. Their
        // connect timeouts are 15, 30 and 45 seconds.
        for (int counter = 1; counter < MAX_TRIES; counter++) {
            if(debug) Log.d(LOG_TAG, " url=" + stringUrl);
            if(debug) WidgetProvider.showNotification(context, "Update", stringUrl.replace("https://www.yr.no",""));

            // On the third attempt, a location still in the older URL style (a .png address or a
            // /place/ or /sted/ path) is replaced by a fixed meteogram SVG address. That address
            // is saved as the widget's location, a 2-second timer is set and the "NEWLOOK" flag is
            // stored.
            if(counter>2) {
                if(stringUrl.endsWith(".png") || stringUrl.contains("/place/") ||
                        stringUrl.contains("/sted/") ){
                    WidgetProvider.showNotification(context, "Failed to load old Location from yr.no", "End of support for old look. Please change to newlook");
                    stringUrl="https://www.yr.no/en/content/2-2673730/meteogram.svg";
                    YRWidgetPrefs.setLocation(context, appWidgetId,stringUrl );
                    WidgetProvider.setTimer(context, 2*1000);
                    YRWidgetStore.storeKey(context, "NEWLOOK", true);
                }
            }

            URL url = new URL(stringUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setRequestProperty("User-agent", "YR widget");
                connection.setConnectTimeout(counter * 15000);

                connection.connect();
                if(debug){
                    int status = connection.getResponseCode();
                    WidgetProvider.showNotification(context, "WidgetUpdate: getUrlBitmap()" , "status:"+status+" url="+stringUrl );
                }

                InputStream inputStream = connection.getInputStream();

                if (inputStream != null) {
                    SVG svg = SVG.getFromInputStream(inputStream);
                    int bHeight = (int) svg.getDocumentHeight();
                    int bWidth = (int) svg.getDocumentWidth();
                    if (!YRWidgetStore.getKey(context, "WIDTH", true)) {
                        float ratioImage = (float) bWidth / bHeight;
                        // The image width divided by its own ratio equals the image height, so
                        // newWidth is the height times the widget ratio. For example, an 828×260
                        // image in a 250×110 widget gives 260 × 2.27 ≈ 590. The width only ever
                        // shrinks: a widget wider than the image leaves bWidth unchanged.
                        int newWidth = (int) (bWidth / ratioImage * ratio);
                        if (newWidth < bWidth) {
                            bWidth = newWidth;
                        }
                        if(debug) WidgetProvider.showNotification(context, "Change Width="+bWidth,"RatioViewPort="+ String.format("%.2f", ratio) +
                                " ratioImage="+ String.format("%.2f", ratioImage));
                    }
                    svg.setDocumentWidth(bWidth);
                    // Convert to a bitmap
                    myBitmap= Bitmap.createBitmap(bWidth,bHeight, Bitmap.Config.ARGB_8888);
                    Canvas bmcanvas = new Canvas();
                    bmcanvas.setBitmap(myBitmap);

                    svg.renderToCanvas(bmcanvas);

                    inputStream.close();
                    // Leaves the retry loop on the first successful render; the finally block
                    // still disconnects.
                    break;

                } else {
                    throw new AssertionError("inputstream empty");
                }

            } catch (SVGParseException e) {
                // A .png URL cannot be parsed as SVG, so it is rewritten to .svg and saved before
                // the next attempt.
                error_msg +=  e.getMessage();
                if(stringUrl.endsWith(".png")){
                    WidgetProvider.showNotification(context, "Bad URL ", stringUrl);
                    stringUrl=stringUrl.replace(".png",".svg");
                    YRWidgetPrefs.setLocation(context, appWidgetId, stringUrl);
                }

            } catch (SocketTimeoutException e) {
                error_msg += " url timeout" ;
            } catch (IOException e) {
                error_msg += e.getMessage();
            } catch (IllegalArgumentException e) {
                // invalid image size, stop retrying
                break;
            } finally {
                connection.disconnect();
            }
        }

        if(myBitmap == null) {
            WidgetProvider.showNotification(context, "Load url timeout", error_msg);
            throw new Exception("YR Widget\nFailed to load image from\n"+stringUrl);
        }

        // Records the time of this successful download; loadOldFile and the no-network branch
        // compare their refresh periods against it.
        YRWidgetPrefs.storeUpdateTime(context, appWidgetId, System.currentTimeMillis());
        return myBitmap;
    }

    /**
     * An InputStream that skips the exact number of bytes provided, unless it reaches
     * EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        /**
         * A single underlying skip may skip fewer bytes than asked for, or none at all before the
         * end of the stream. When it returns 0, one byte is read to prove the stream is not
         * finished and is counted as skipped, so a request for 10 bytes keeps looping until 10 are
         * skipped or EOF is hit. The return value is the number of bytes actually passed over.
         */
        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int bit = read();
                    if (bit < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
}
