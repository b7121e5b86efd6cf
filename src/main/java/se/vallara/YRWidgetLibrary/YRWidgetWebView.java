/*
 * Shows forecast images in a WebView by building a small HTML page in which each image links to
 * the folder part of its URL. When the activity is opened from the widget, the page holds one
 * image, the URL stored for that widget, switched to the plain meteogram when DETAILED is off;
 * otherwise the count and the URLs come from intent extras. The menu starts YRConfigure for a
 * result, opens YROptions, or shows an about dialog with the app version. A result carrying "web"
 * true is started in place of this activity.
 */
package se.vallara.YRWidgetLibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import se.vallara.YRWidgetHD.R;

//---------------------------------------------------------------------
//---------------------------------------------------------------------
// Program use to render images in an WebView
//---------------------------------------------------------------------
//----------------------------------------------------------------------
public class YRWidgetWebView extends Activity {
    /**
     * Widget id that the menu passes on to YRConfigure and YROptions.
     */
    int mAppWidgetId=0;
    Boolean location=false;
    Boolean fromWidget=false;

    private static final String LOG_TAG = "YR Widget";
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.webview);
        WebView wv = findViewById(R.id.webview1);
        wv.getSettings().setBuiltInZoomControls(true);

        int url_count=1;
        Intent intent = getIntent();
        StringBuilder holder;
        String url_reload=null;

        //---------------------------------------------------------------
        // Check if we came directly from widget
        //---------------------------------------------------------------
        fromWidget=intent.getExtras().getBoolean("fromWidget");

        if (fromWidget==true) {
            mAppWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            url_reload=YRWidgetPrefs.getLocation(this, mAppWidgetId);
            // With no stored URL for the widget, the method returns before any page is loaded,
            // leaving the WebView empty.
            if(url_reload==null)return;
            //---------------------------------------------------------------------------------
            // For view and icon we will check preferensec if still detailed.
            //---------------------------------------------------------------------------------
            if (url_reload.endsWith("/avansert_meteogram.png")) {
                Boolean detailed = YRWidgetStore.getKey(this, "DETAILED", true);
                // The detailed image name is swapped for the plain one, e.g.
                // ".../avansert_meteogram.png" becomes ".../meteogram.png".
                if (!detailed) {
                    url_reload = url_reload.replace("avansert_meteogram.png", "meteogram.png");
                }
            }
        }
        else {
            //---------------------------------------------------------------
            // Urls passed in the intent extras
            //---------------------------------------------------------------
            mAppWidgetId = intent.getExtras().getInt("AppWidgetId");
            location=intent.getExtras().getBoolean("Location");
            // This is the number of images; the loop below reads each one from "YRWidget_url0",
            // "YRWidget_url1" and so on.
            url_count = intent.getExtras().getInt("YRWidget_url_count");
            url_reload=intent.getExtras().getString("YRWidget_url");
        }

        //----------------------------------------------------------------
        // Zoom out at longer views
        //----------------------------------------------------------------
        if(url_count != 1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            wv.setInitialScale(200 / url_count);

        //--------------------------
        //
        // Build Stringbuilder
        //
        //--------------------------
        holder = new StringBuilder();
        holder.append("<html>");
        holder.append("<meta http-equiv=\"Content-Type\" content=\"text/html;\tcharset=utf-8\" >");
        holder.append("<body>");
        for(int i = 0; i < url_count; i++) {
            String url_str = intent.getExtras().getString("YRWidget_url"+i);
            // From the widget, url_count stays 1, so the page holds exactly one image, the stored
            // URL.
            if(fromWidget)url_str=url_reload;
            // The link drops the last path part, e.g. "a/b/meteogram.png" links to "a/b".
            int pos=url_str.lastIndexOf("/");
            String fullUrl=url_str.substring(0,pos);
            holder.append("<A HREF="+fullUrl+">");
            holder.append("<IMG SRC=" + url_str+" ALT="+url_str+" />");
            holder.append("</A>");
            // A paragraph tag separates the images, and none follows the last one.
            if(i<(url_count-1)) holder.append("<P>");
        }
        holder.append("</body></html>");
        wv.getSettings().setUserAgentString("YR Widget/");
        wv.getSettings().setDefaultTextEncodingName("utf-8");
        wv.loadDataWithBaseURL(null, holder.toString(),  "text/html", "UTF-8", null);
        return;
    }
    //-----------------------
    // Create the menu
    //-----------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.webview_menu, menu);
        return true;
    }

    //-----------------------------------------------
    // Selective handling for menu items selection
    //-----------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(item.getItemId() == R.id.option_search) {
            //---------------------------------------------------------------
            // Add a new  URL. Reuse the location class here
            //---------------------------------------------------------------
            Intent i = new Intent(this, YRConfigure.class);
            i.putExtra("AppWidgetId", mAppWidgetId);
            i.putExtra("WebView",true);
            // The result comes back in onActivityResult with request code 0.
            startActivityForResult(i, 0);
        }
        else if(item.getItemId() == R.id.options){
            Intent i = new Intent(this, YROptions.class);
            i.putExtra("AppWidgetId", mAppWidgetId);
            // No "WebView" extra is set, so YROptions reads false and shows its widget layout for
            // this id.
            startActivity(i);
        }
        else if(item.getItemId() == R.id.about){
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setCancelable(false);
            PackageInfo info = null;
            try {
                info = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            String versionName = info.versionName;
            alertDialog.setMessage(getString(R.string.about_text)+" "+versionName);
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only a result flagged with "web" true is acted on: the returned intent itself is
            // started and this activity is closed, so the new view replaces it.
            if(data.getExtras().getBoolean("web")==true) {
                startActivity(data);
                finish();
            }
        }
    }
}
