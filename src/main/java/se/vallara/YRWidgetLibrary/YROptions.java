/*
 * Shows the settings screen for either the widget or the web view; onCreate picks the layout from
 * the boolean "WebView" extra, and a missing extra reads as false, which gives the widget layout.
 * Each checkbox is bound to a boolean key in YRWidgetStore: it shows the stored value, and when
 * enabled, a change is written straight back and the widget for mAppWidgetId is redrawn through
 * UpdateAppWidgetTask. The widget layout also counts running widgets to decide whether automatic
 * location updates may be offered, and it stores the reload timer chosen in a spinner.
 * mAppWidgetId is filled in only on the widget path.
 */
package se.vallara.YRWidgetLibrary;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import se.vallara.YRWidgetHD.R;

//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------
// Used when pressing "options" button 
//------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------
public class YROptions extends Activity {

    private static final String LOG_TAG = "YR Widget";
    private static boolean debug;
    /**
     * Being static, this text is kept across instances, so toggling DEBUG shows whatever
     * optionsWidget last built until it builds it again.
     */
    private static String debug_text="";
    /**
     * Id of the widget whose settings are edited; reloadWidget passes it on after each change.
     */
    private int mAppWidgetId;
    private static final int STEP = 20;
    TextView textViewSeek;
    private int where;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b=getIntent().getExtras();

        // This id comes from EXTRA_APPWIDGET_ID and only feeds the log line; the widget path reads
        // mAppWidgetId from the "AppWidgetId" extra instead.
        int appWidgetId = b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        String url=YRWidgetPrefs.getLocation(this,appWidgetId);

        if (debug)Log.d(LOG_TAG,"YROptions: onCreate() mAppWidgetId="+appWidgetId+" url="+url+" Webview="+b.getBoolean("WebView"));

        if(b.getBoolean("WebView")) {
            optionsWeb(this);   // for Webview
        }
        else {
            optionsWidget(this); // for widget
        }
    }

    private void optionsWidget(Context context) {
        setContentView(R.layout.options);
        Boolean location=false;
        Boolean autoLocation=false;
        Integer widgets=0;

        Intent intent = getIntent();
        Bundle b=intent.getExtras();
        Boolean debugCheck=YRWidgetStore.getKey(context,"DEBUG",false);
        String widgetDebug="";

        //-----------------------------------------------------------------------------
        // Get How many running widgets
        //-----------------------------------------------------------------------------

        ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        // NrWidgets counts every instance of the provider, while widgets counts only those with a
        // stored location, e.g. three instances of which two are configured give NrWidgets=3 and
        // widgets=2.
        Integer NrWidgets=appWidgetIds.length;
        for (int id: appWidgetIds) {
            if(YRWidgetPrefs.getLocation(getApplicationContext(), id)!=null) {
                if(debugCheck){
                    // widgetDebug is built only when DEBUG is on, with one line per configured
                    // widget giving its id and stored URL.
                    widgetDebug+="id="+id+" "+YRWidgetPrefs.getLocation(getApplicationContext(), id)+"\n";
                }
                widgets++;
            }
        }

        //-----------------------------------------------------------------------------
        // Determine if location check boxes shall be active
        // (auto update only with at most one widget)
        //----------------------------------------------------------------------------
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The location options need at least one enabled provider, and auto update also needs at
        // most one configured widget, so with widgets=2 the LOCATION box is usable but
        // AUTO_LOCATION is greyed out.
        if (manager != null && isLocationEnabled(manager)) {
            location=true;
            autoLocation=true;
            if(widgets>1) {
                autoLocation=false;
            }
        }
        //-----------------------------------------------------------------------------
        // Here init all options in the widget menu
        //-----------------------------------------------------------------------------
        initOption(R.id.OptionCheckBoxDetailed,"DETAILED",true,true);
        initRadio("WIDTH");
        initOption(R.id.OptionChoiceLocation,"LOCATION",location,true);
        initOption(R.id.OptionUpdateLocation,"AUTO_LOCATION",autoLocation,false);
        initOption(R.id.OptionNewLook,"NEWLOOK",true,true);
        initOption(R.id.OptionLanguage,"LANGUAGE",true,false);
        initOption(R.id.OptionHideSearch,"SEARCH_BUTTON",true,false);
        initOption(R.id.OptionDebug,"DEBUG",true,false);

        //-----------------------------------------------------------------------------
        // Setup time picker
        //-----------------------------------------------------------------------------
        Spinner spin = findViewById(R.id.OptionsReloadTimes);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.timer_menu, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(adapter);
        // The stored TIMER value is an index into R.array.timer_menu; getInt returns 0 when it was
        // never stored, so the first entry is preselected.
        spin.setSelection(YRWidgetStore.getInt(this,"TIMER"));
        // The listener is attached after setSelection, and onItemSelected writes only when the
        // position differs from the stored one, so the initial selection does not reset the timer.
        spin.setOnItemSelectedListener(new SelectedListener());
        // This is set after the checkbox listeners are attached, which works because those
        // listeners read the field only when a box is changed later.
        mAppWidgetId = b.getInt("AppWidgetId");

        //-----------------------------------------------------------------------------
        //  Last Time updated 
        //----------------------------------------------------------------------------
        TextView tv = findViewById(R.id.lastUpdate);
        // getUpdateDate gives "Never" when this widget has no stored update time.
        tv.setText(getString(R.string.lastUpdate)+YRWidgetPrefs.getUpdateDate(this,mAppWidgetId));

        //-----------------------------------------------------------------------------
        // Limited debug
        //----------------------------------------------------------------------------
        tv = findViewById(R.id.debug);
            
        if(debugCheck) {
            // The counts line is included only for a valid widget id, e.g. "widgets=3/2", followed
            // by the last stored position and the per-widget lines.
            debug_text=(mAppWidgetId!=AppWidgetManager.INVALID_APPWIDGET_ID)?"widgets="+NrWidgets+"/"+widgets+"\n":"";
            debug_text+="Last Position:"+YRWidgetPrefs.getPosition(this)+"\n";
            debug_text+=widgetDebug;
            tv.setText(debug_text);
        } else tv.setText("");

        tv = findViewById(R.id.appText);

        //-----------------------------------------------------------------------------
        // Help text dependent on Api
        //-----------------------------------------------------------------------------
        tv = findViewById(R.id.helpText);
        String helpText="";
        // From API 26 on, the help text is built here and says whether auto update is off because
        // more than one configured widget exists; older versions show the string resource.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            if(widgets>1) {
                helpText  ="Auto update disabled due to more than one widget running.";
            }
            else {
                helpText = "\"Auto update my current position\" " +
                    "will update the widget with the forecast from current position.\n";
            }
            tv.setText(helpText);
        }
        else {
            tv.setText(getString(R.string.help_text));
        }
    }

    //---------------------------------------------------------------------------------------
    // Radio button handler (choosing reduced layout)
    //---------------------------------------------------------------------------------------
    private void initRadio(String str) {
        // WIDTH true, which is also the default, checks the full-layout button; false checks the
        // half one.
        Boolean bol=true;
        bol=YRWidgetStore.getKey(this,str,true);
        if(bol == true) {
            RadioButton button = findViewById(R.id.radio_full);
            button.setChecked(true);
        }
        else {
            RadioButton button = findViewById(R.id.radio_half);
            button.setChecked(true);
        }
    }

    //---------------------------------------------------------------------------------------
    // Options for web
    //---------------------------------------------------------------------------------------
    private void optionsWeb(Context context) {
        setContentView(R.layout.options_web);
        initOption(R.id.OptionCheckBoxDetailed,"DETAILED",true,true);
        initOption(R.id.OptionChoiceLocation,"LOCATION",true,true);
        initOption(R.id.OptionLanguage, "LANGUAGE", true, false);
        initOption(R.id.OptionDebug,"DEBUG",true,false);
        initOption(R.id.OptionNewLook,"NEWLOOK",true,true);
    }

    //---------------------------------------------------------------------------------------
    // Helper function, determine if  GPS or network locate is possible.
    //---------------------------------------------------------------------------------------
    private boolean isLocationEnabled(LocationManager locationManager) {
        // Returns true when any of the passive, network or GPS providers is enabled. Each query is
        // wrapped because isProviderEnabled throws IllegalArgumentException for a provider the
        // device lacks, and such a provider counts as off. A null manager raises AssertionError,
        // though optionsWidget checks for null before calling.
        if (locationManager == null) {
            throw new AssertionError("manager is null");
        }
        boolean status = false;

        try {
            status = status | locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (IllegalArgumentException ex) {
        }

        try {
            status = status | locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException ex) {
        }

        try {
            status = status | locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException ex) {
        }

        return status;
    }
    //---------------------------------------------------------------------------------------
    // Reload widget
    //---------------------------------------------------------------------------------------
    private void reloadWidget(int AppWidgetId,Context context) {
        // Nothing is redrawn for an invalid id; on the web path mAppWidgetId keeps its default 0,
        // which equals AppWidgetManager.INVALID_APPWIDGET_ID.
        if (AppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            String url = YRWidgetPrefs.getLocation(context, AppWidgetId);
            if (debug) Log.d(LOG_TAG, "YROPtions: onCheckChanged() update widget url=" + url);
            // The URL is read fresh from YRWidgetPrefs, so the redraw uses the widget's current
            // location; YRReload starts the same task with the last flag true instead of false.
            new UpdateAppWidgetTask().execute(context,appWidgetManager, AppWidgetId, url, true, false);
        }
    }
    //---------------------------------------------------------------------------------------
    // Init all option in menu
    //---------------------------------------------------------------------------------------
    private void initOption(int id,String key,Boolean enable,boolean def) {
        // The stored value is applied before the listener is attached, so setting it here does not
        // fire a store or a reload.
        CheckBox checkbox = findViewById(id);
        checkbox.setChecked(YRWidgetStore.getKey(this,key, def));
        if(enable) {
            checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    YRWidgetStore.storeKey(YROptions.this, key, isChecked);
                    // Toggling DEBUG also shows or clears the debug text already built by
                    // optionsWidget, without rebuilding it.
                    if (key == "DEBUG") {
                        TextView tv = findViewById(R.id.debug);
                        if (isChecked)
                            tv.setText(debug_text);
                        else tv.setText("");
                    }
                    // Every change redraws the widget, so the new setting shows at once.
                    reloadWidget(mAppWidgetId, buttonView.getContext());
                }
            });
        }
        else {
            // A disabled box still shows its stored value but cannot be changed.
            checkbox.setEnabled(false);
        }
    }

    //---------------------------------------------------------------------------------------
    // Radio button handler (choosing reduced layout)
    //---------------------------------------------------------------------------------------
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        // Check which radio button was clicked
        switch(view.getId()) {
            // Only the button that became checked writes WIDTH; the full button writes true and
            // the half button writes false.
            case R.id.radio_full:
                if (checked) {
                    if (debug) Log.d(LOG_TAG, "YROptions: onRadioButtonClicked() full");
                    YRWidgetStore.storeKey(YROptions.this, "WIDTH", true);
                }
                break;
            case R.id.radio_half:
                if (checked) {
                    if (debug) Log.d(LOG_TAG, "YROptions: onRadioButtonClicked() half");
                    YRWidgetStore.storeKey(YROptions.this, "WIDTH", false);
                }
                break;
        }
        // The reload runs on every click, even when the clicked button was already checked.
        reloadWidget(mAppWidgetId,view.getContext());
    }

    //------------------------------------------------------------------------------------------
    //
    // Spinner listener for the update timer
    //------------------------------------------------------------------------------------------
    public class SelectedListener implements AdapterView.OnItemSelectedListener {

        public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            // Skips both the store and the timer call when the position equals the stored one.
            if(YRWidgetStore.getInt(YROptions.this,"TIMER")!=pos) {
                YRWidgetStore.storeInt(YROptions.this, "TIMER", pos);
                // WidgetProvider.setTimer is called only after TIMER has been stored with the new
                // index.
                WidgetProvider.setTimer(view.getContext());
            }

        }

        public void onNothingSelected(AdapterView parent) {

        }
    }

}
