/*
 * Lets the user choose a yr.no weather location, either to bind to a home-screen widget or to view
 * directly. Each edit of two or more characters in the search field starts a cityTask, which
 * fetches place suggestions in the format selected by the NEWLOOK key and fills the drop-down
 * along with the parallel city/urls lists. Picking a suggestion stores it as a favourite and
 * rebuilds the list. The list holds favourites (or built-in defaults) followed by nearby places
 * that WidgetAppDumpLocationTask finds from the device location. Checked rows enable the Show and
 * Save buttons: Save writes one URL to the widget and returns RESULT_OK, while Show hands every
 * checked URL to YRWidgetWebView.
 */
package se.vallara.YRWidgetLibrary;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.vallara.YRWidgetHD.R;

/**
 * Implementing LocationListener lets onResume register this activity for location updates, and
 * each update starts a new nearby-places lookup.
 */
public class YRConfigure extends Activity  implements LocationListener {
	private static final String LOG_TAG = "YR Widget";
	/**
	 * Suffix added to the names of places that come from the old-format service or the old default
	 * list.
	 */
	private static final String OLD_TAG = " !";
	final static String URI_SCHEME = "YRWIDGET";
	final static String URI_SCHEME2 = "YRWIDGETB";
	final static String URI_SCHEME3 = "YRWIDGETR";


	static Boolean debug = false;
	AutoCompleteTextView textView;
	LocationManager locationManager;
	/**
	 * city and urls run in parallel with the drop-down rows: for suggestion row i, city.get(i) is
	 * the name stored as a favourite and urls.get(i) is its meteogram URL, while the adapter shows
	 * a separate two-line display string.
	 */
	List<String> city = new ArrayList<String>();
	List<String> urls = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	ListView list;
	ArrayAdapter<String> adapterFav;
	
	/**
	 * Set in cityTask.onPreExecute; onTextChanged cancels the previous task only while this is
	 * true.
	 */
	Boolean running = false; //AsyncTask is running
	cityTask myTask = null;

	/**
	 * Parallel to url_array and shown by adapterFav, so a row position indexes both lists.
	 */
	private List<String> name_array;

	private List<String> url_array;

	private int pos;

	/**
	 * True when the launch intent has a true "WebView" extra; Show then returns its intent as this
	 * activity's result instead of starting the viewer.
	 */
	Boolean webview = false;
	/**
	 * Static, so these lists are shared by every instance of the activity;
	 * WidgetAppDumpLocationTask replaces them with its filled copies.
	 */
	private static List<String> loc_name_array;
	private static List<String> loc_url_array;
	/**
	 * INVALID_APPWIDGET_ID is 0, so 0 means that no widget is being configured, and Save is then
	 * never enabled.
	 */
	private int mAppWidgetId = 0;
	
	public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (debug) Log.v(LOG_TAG,"YRConfigure: onCreate");
        webview = false;
        Intent intent = getIntent();
 		Bundle extras = intent.getExtras();
 		if (extras != null) {
			mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, 
			        AppWidgetManager.INVALID_APPWIDGET_ID);
			if (extras.getBoolean("WebView")) webview = true;
			// Without the standard widget id extra, fall back to the alternative key
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			    mAppWidgetId = extras.getInt( "AppWidgetId", 0);
			}
		}
       
        // Set first so that leaving without saving reports a cancel, and the widget host then
        // drops the widget being added.
        setResult(RESULT_CANCELED);        
        setContentView(R.layout.configure);

        //Peek free button into XML layout
        Button b1 = findViewById(R.id.AppButton01);		
		// Both buttons start disabled; listViewOnClickListener enables them once rows are checked.
		b1.setOnClickListener(showButtonListener);
		b1.setClickable(false);		
		b1.setEnabled(false);
        
		//Peek Save button into XML layout
		Button b2 = findViewById(R.id.SaveButton);		
		b2.setOnClickListener(useButtonListener);
		b2.setClickable(false);		
		b2.setEnabled(false);
        
		//Connect list_load xml for favorits storage
        list = findViewById(R.id.list);
        list.setTextFilterEnabled(true);
	    // ArrayAdapter reports each row's position as its id, so the ids returned by
	    // getCheckItemIds can be used directly as indexes into url_array.
	    list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    list.setOnItemClickListener(listViewOnClickListener);
	    registerForContextMenu( list );
	    
				
		//Popup with cities		
		textView = findViewById(R.id.autoCompleteTextView1);
	    // Starts empty; each finished cityTask installs a fresh adapter holding its suggestions.
	    adapter = new ArrayAdapter<String>(this,
	    		R.layout.search_item);
	    textView.setAdapter(adapter); 

	    textView.setOnItemClickListener(new textViewClickListener());
	    textView.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void afterTextChanged(Editable s) {
	            // keep only the first line of the text
	            int line = s.toString().indexOf("\n");
	            int n = s.toString().length();
	            if (line > 0)
	            	s.delete(line, n);
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {

	            // Cancelling the previous task first keeps an older, slower reply from overwriting
	            // the suggestions for the newer text. The new suggest API takes a bare code
	            // ("en"), while the old service takes a query suffix ("&spr=eng").
	            if(s.length() > 1)
				{
	            	if(running)
	            	{
						if(myTask != null)
						{
							myTask.cancel(true);
						}
	            	}

	            	if(getNewLook(YRConfigure.this))
						myTask = (cityTask) new cityTask().execute(s.toString(), getLanguageNb(YRConfigure.this));
					else
						myTask = (cityTask) new cityTask().execute(s.toString(), getLanguage(YRConfigure.this));
				}
	        }
	    });

		//Dump Location
		loc_name_array = new ArrayList<>();
		loc_url_array = new ArrayList<>();

    	if(YRWidgetStore.getKey(this, "LOCATION", true)) {
	    	if(isLocationEnabled(this))
			{
				String toast_txt = "Loading Cities for Location";
				Toast toast = Toast.makeText(this, toast_txt, Toast.LENGTH_LONG);
				toast.show();

				Location l = getCurrentLocation(this);
				if (l != null) {
					// The argument order must match the casts in
					// WidgetAppDumpLocationTask.doInBackground: Location, Boolean, List, List,
					// String, Boolean.
					new WidgetAppDumpLocationTask().execute(l, YRWidgetStore.haveFav(this),loc_name_array,loc_url_array, getLanguage(this), getNewLook(this));
				} else {
					Toast.makeText(this, getString(R.string.noLocation), Toast.LENGTH_SHORT).show();
				}
			}
	    	else{
				if (debug) Log.v(LOG_TAG, "YRConfigure: onCreate Nolocation");
	    	}
    	}

		//Setup favorits adapter
	    reloadAdapter();
    }

	/**
	 * Returns true when the LOCATION key is on and at least one of the passive, network or GPS
	 * providers is enabled. Each provider is checked in its own try, so a provider that the device
	 * lacks, and that throws IllegalArgumentException, does not stop the others from being
	 * checked. When both location permissions are missing it asks for them and returns false. It
	 * reads this activity's own manager and keys rather than the passed context.
	 */
	public boolean isLocationEnabled(Context context) {

		boolean ok = false;

		if(YRWidgetStore.getKey(this,"LOCATION",true))
		{

			// Runtime location permissions are checked from Android M on; below it they are granted
			// at install, so the providers are asked directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED
						&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED)) {
					if (debug) Log.v(LOG_TAG, "YRConfigure: onCreate ask for permissions");
					AskPermissions.requestPermissionAsk(this);
				} else {
					LocationManager manager = this.locationManager;
					if (manager == null) {
						throw new AssertionError("manager is null");
					}
					try {
						ok = manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
					} catch (IllegalArgumentException e) { /* no-op */ }
					try {
						if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
							ok = true;
						}
					} catch (IllegalArgumentException e) { /* no-op */ }
					try {
						if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							ok = true;
						}
					} catch (IllegalArgumentException e) { /* no-op */ }
				}
		}

		if (debug) Log.d(LOG_TAG,"isLocationEnabled ok="+ok);
		return ok;
	}

	/**
	 * Query suffix for the old suggestion service; with the LANGUAGE key on, "Oslo" is sent as
	 * "Oslo&spr=nob".
	 */
	public static String getLanguage(Context context){
		String spr;

		if (YRWidgetStore.getKey(context, "LANGUAGE", false)) {
			spr = "&spr=nob";
		} else {
			spr = "&spr=eng";
		}
		return spr;
	}
	
	/**
	 * Language code for the new suggest API and for the "lang" cookie.
	 */
	private static String getLanguageNb(Context context){
		String spr;

		if (YRWidgetStore.getKey(context, "LANGUAGE", false)) {
			spr = "nb";
		} else {
			spr = "en";
		}
		return spr;
	}
	
	private static String getLanguageNbUrl(Context context){
		String spr;

		if (YRWidgetStore.getKey(context, "LANGUAGE", false)) {
			spr = "/nb/innhold/";
		} else {
			spr = "/en/content/";
		}
		return spr;
	}
	
	/**
	 * Frame 0 is this method itself, so logging starts at frame 1 and shows nb-1 callers.
	 */
	private static void stackTrace(int nb)
	{
		Throwable t = new Throwable();
		for (int i=1;i<nb; i++)
    	    Log.d(LOG_TAG,"YRConfigure: "+t.getStackTrace()[i].toString());
	}

	/**
	 * Reads the key through this activity; NEWLOOK defaults to true, so the new API and the new
	 * URL forms are used unless the key is turned off.
	 */
	private Boolean getNewLook(Context context) {
		return (YRWidgetStore.getKey(this, "NEWLOOK", true));
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.list_menu, menu);
	  AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
	  // Rows whose name contains "*" get menu item 0 disabled and all other rows get item 1
	  // disabled; which action each index stands for depends on the item order in the menu
	  // resource.
	  menu.setHeaderTitle(name_array.get(info.position));
	  if (name_array.get(info.position).contains("*"))	 
		  menu.getItem(0).setEnabled(false);
	  else
		  menu.getItem(1).setEnabled(false);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {		  
	  AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	  int index = info.position;
	  if (item.getItemId() == R.id.delete) {
		// Both branches end in reloadAdapter, which rereads the favourites from the store so that
		// the list reflects the change.
		YRWidgetStore.delFav(this,name_array.get(index),url_array.get(index));
	  } else {
		if (item.getItemId() == R.id.add_fav) {
			if (YRWidgetStore.storeFav(this,name_array.get(index),url_array.get(index)))
				name_array.set(index, name_array.get(index)+" *");
		}
	  }
	  reloadAdapter();
	  return true;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId()==R.id.options){						
			Intent myIntent = new Intent(this,YROptions.class);				
			myIntent.putExtra("AppWidgetId",mAppWidgetId);
			if (debug) Log.d(LOG_TAG, "Options="+mAppWidgetId);
			// A true "WebView" extra tells the options screen that no widget is being configured.
			myIntent.putExtra("WebView",mAppWidgetId==AppWidgetManager.INVALID_APPWIDGET_ID);
			this.startActivity(myIntent);	
		} else {
			if (item.getItemId()==R.id.about) {
				final AlertDialog ad = new AlertDialog.Builder(this).create();

				ad.setCancelable(false);

				String appVersion="";
				PackageInfo pinfo= null;
				try {
					pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Fails here with a clear NullPointerException if the package lookup threw, rather
				// than later at versionName.
				Objects.requireNonNull(pinfo);

				appVersion=pinfo.versionName;//Version Number

				ad.setMessage(getString(R.string.about_text)+" "+appVersion);

				ad.setButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ad.dismiss();

					}
				});
				ad.show();

			}
		}
		return true;
	}
	
	/**
	 * Save: with no row checked it simply finishes, still cancelled; with more than one checked it
	 * shows a toast and stays open. With exactly one checked it stores that URL for the widget,
	 * starts an update and finishes with RESULT_OK.
	 */
	View.OnClickListener useButtonListener = new View.OnClickListener() {
		public void onClick(View v) {							
			if (url_array.size() ==0 ) {
				return;
			}
			
			long[] selected = list.getCheckItemIds();		
			if ((selected.length > 0) && (url_array.size() != 0)){ //At least one selected item is needed
				if (selected.length != 1) { //We need ONLY ONE selected item						
					Toast toast = Toast.makeText(YRConfigure.this,YRConfigure.this.getString(R.string.pleaseSelect),Toast.LENGTH_SHORT); 
					toast.show();
					return;

				} else {
					int pos = (int) selected[0];
					String url = url_array.get(pos);
					// When both DETAILED and NEWLOOK are off, the advanced meteogram is swapped
					// for the plain one, so ".../avansert_meteogram.svg" becomes
					// ".../meteogram.svg".
					if (url.endsWith("/avansert_meteogram.svg")) {
						if ((!YRWidgetStore.getKey(YRConfigure.this, "DETAILED", true)) && (!YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true))) {
							url = url.replace("avansert_meteogram.svg", "meteogram.svg");
						}
					}

					// finish() does not return from this method, so the steps below still run.
					if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) finish();
					YRWidgetPrefs.setLocation(YRConfigure.this, mAppWidgetId, url);
					//Update the widget						
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(YRConfigure.this);

					new UpdateAppWidgetTask().execute(YRConfigure.this,appWidgetManager, mAppWidgetId,url,true,false);
					final Intent viewIntent = new Intent(v.getContext(),
        	        		YRWidgetWebView.class);
					viewIntent.putExtra("appWidgetId", mAppWidgetId);
					viewIntent.putExtra("fromWidget", true);
					viewIntent.putExtra("web", true);
					// The extra "appWidgetId" is the name AppWidgetManager.EXTRA_APPWIDGET_ID
					// stands for, so a RESULT_OK carrying it tells the host that configuration
					// finished and the widget should stay.
					setResult(RESULT_OK, viewIntent);
				}
			}		
			finish();
		}
	};
	
	AdapterView.OnItemClickListener listViewOnClickListener = new AdapterView.OnItemClickListener() {
		//Click on list item enables the buttons that fit the selection
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
			Button b1 = findViewById(R.id.AppButton01);
			Button b2 = findViewById(R.id.SaveButton);
			
			long[] selected = list.getCheckItemIds();
			// Save needs a widget id and exactly one checked row; Show only needs at least one
			// checked row.
			if(mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				if (selected.length == 1) {
					b2.setClickable(true);
					b2.setEnabled(true);
				} else {
					b2.setClickable(false);
					b2.setEnabled(false);
				}
			}
			if(selected.length == 0) {
				b1.setClickable(false);
				b1.setEnabled(false);
			} else {
				b1.setClickable(true);
				b1.setEnabled(true);
			}
		}
	};

	/**
	 * Show: each checked URL goes into a numbered extra, and the number used is also passed. For
	 * example, with rows 0 and 3 checked, YRWidget_url0 and YRWidget_url1 are set and
	 * YRWidget_url_count is 2. Positions beyond url_array and null URLs are skipped, so the count
	 * can be lower than the number of checked rows.
	 */
	private View.OnClickListener showButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			long[] selected = list.getCheckItemIds();
			if ((selected.length > 0) && (url_array.size() != 0)){ //At least one selected item is needed
				final Intent viewIntent = new Intent(v.getContext(),YRWidgetWebView.class);
				int count = 0;
				for(int i = 0;i<selected.length;i++){
					pos = (int)selected[i];
					if(url_array.size() > pos) {
						String url = url_array.get(pos);
						if (url != null) {
							if (url.endsWith("/avansert_meteogram.svg")) {
								if ((!YRWidgetStore.getKey(YRConfigure.this, "DETAILED", true)) && (!YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true))) {
									url = url.replace("avansert_meteogram.svg", "meteogram.svg");
								}
							}
							viewIntent.putExtra("YRWidget_url" + count, url);
							count++;
						}
					}
				}
				viewIntent.putExtra("YRWidget_url_count", count);

				// When the activity was opened for the web view, the intent is returned as the
				// result instead of being started.
				if(webview) {
					if(debug) Log.d(LOG_TAG, "YrConfigure OnClickListner() webview line 476 ");
					viewIntent.putExtra("web", true);
					setResult(RESULT_OK, viewIntent);
					finish();
				}
				else
					startActivity(viewIntent);
			}
		}
	};

	
	/**
	 * Rebuilds both arrays in a fixed order, stored favourites first and then nearby places, and
	 * installs a new adapter over name_array, so row positions keep matching url_array.
	 */
	private void reloadAdapter(){
		if(YRWidgetStore.haveFav(this)){				
			name_array = YRWidgetStore.getFav(this, "FAV_STR_NAME");
			url_array = YRWidgetStore.getFav(this,"FAV_STR_URL");
		} else {
			name_array = new ArrayList<String>();
			url_array = new ArrayList<String>();
		}
		//Add default locations when there is nothing else to show
		if(loc_name_array.isEmpty() && name_array.isEmpty()){
			if(YRWidgetStore.getKey(this,"NEWLOOK",true)) {
				name_array.add("Stockholm");
				url_array.add("https://www.yr.no/en/content/2-2673730/meteogram.svg");
				name_array.add("Oslo");
				url_array.add("https://www.yr.no/en/content/1-72837/meteogram.svg");
				name_array.add("K\u00f6benhavn");
				url_array.add("https://www.yr.no/en/content/2-2618425/meteogram.svg");
				name_array.add("Berlin");
				url_array.add("https://www.yr.no/en/content/2-2950159/meteogram.svg");
				name_array.add("Amsterdam");
				url_array.add("https://www.yr.no/en/content/2-2759794/meteogram.svg");
				name_array.add("Praha");
				url_array.add("https://www.yr.no/en/content/2-3067696/meteogram.svg");
				name_array.add("Tallin");
				url_array.add("https://www.yr.no/en/content/2-588409/meteogram.svg");
				name_array.add("London");
				url_array.add("https://www.yr.no/en/content/2-2643743/meteogram.svg");
				name_array.add("New York");
				url_array.add("https://www.yr.no/en/content/2-5128581/meteogram.svg");
				name_array.add("Broken URL PNG");
				url_array.add("https://www.yr.no/place/Sweden/Stockholm/Stockholm/avansert_meteogram.png");
				name_array.add("Broken URL SVG");
				url_array.add("https://www.yr.no/place/Sweden/Stockholm/Stockholm/avansert_meteogram.svg");
			} else {
				name_array.add("Stockholm"+OLD_TAG);
				url_array.add("https://www.yr.no/place/Sweden/Stockholm/Stockholm/avansert_meteogram.png");
				name_array.add("Oslo"+OLD_TAG+" (No)");
				url_array.add("https://www.yr.no/sted/Norge/Oslo/Oslo/Oslo/avansert_meteogram.png");
				name_array.add("K\u00f6benhavn"+OLD_TAG);
				url_array.add("https://www.yr.no/sted/Danmark/Hovedstaden/K%c3%b8benhavn/avansert_meteogram.png");
				name_array.add("Berlin"+OLD_TAG);
				url_array.add("https://www.yr.no/place/Germany/Berlin/Berlin/avansert_meteogram.png");
				name_array.add("Amsterdam"+OLD_TAG);
				url_array.add("https://www.yr.no/place/Netherlands/North_Holland/Amsterdam/avansert_meteogram.png");
				name_array.add("Praha"+OLD_TAG);
				url_array.add("https://www.yr.no/sted/Tsjekkia/Praha/Prahaplace/Czech_Republic/Prague/Prague/avansert_meteogram.png");
				name_array.add("Tallin"+OLD_TAG);
				url_array.add("https://www.yr.no/place/Estonia/Harjumaa/Tallinn/avansert_meteogram.png");
				name_array.add("London"+OLD_TAG);
				url_array.add("https://www.yr.no/place/United_Kingdom/England/London/avansert_meteogram.png");
				name_array.add("New York"+OLD_TAG);
				url_array.add("https://www.yr.no/place/United_States/New_York/New_York/avansert_meteogram.png");
			}
		}
		// Each name is paired with the URL at the same index, so loc_url_array must be at least as
		// long as loc_name_array.
		for(int i=0;i<loc_name_array.size();i++)
		{
			name_array.add(loc_name_array.get(i));
			url_array.add(loc_url_array.get(i));
		}				
		adapterFav= new ArrayAdapter<String>(this,
		        R.layout.list_item, name_array);	
	    this.list.setAdapter(adapterFav); 		
	}

	/**
	 * Only cityTask fills the drop-down, so myTask is set by the time a suggestion can be clicked.
	 * The pending query is cancelled and the text cleared so that clearing the field starts no new
	 * search. The chosen row is stored only if pos is a valid index into urls, and the list is
	 * reloaded only when storeFav reports success.
	 */
	public class textViewClickListener implements OnItemClickListener{
	    @Override
	    public void onItemClick(AdapterView<?> av, View arg1, int pos, long id) {		
		YRConfigure.this.pos = pos;
		myTask.cancel(true);
		textView.dismissDropDown();
		textView.setText("");
		if(urls.size() != 0 && urls.size() > pos){						
		    if(YRWidgetStore.storeFav(YRConfigure.this,city.get(pos),urls.get(pos))){
			reloadAdapter();
		    }						
		}	
	    }	
	}
	
	/**
	 * Fetches place suggestions for the typed text off the main thread, then swaps the suggestions
	 * into the drop-down on the main thread.
	 */
	private class cityTask extends AsyncTask<String,Void,String> {	
		@Override
		protected void onPreExecute(){	 		
			running = true;
			
		}

		@Override
		protected String doInBackground(String... params) {
			String urlString = params[0]; // text typed by the user
			String lang = params[1];
			// Also trims at the first newline, in the same way as the text watcher, so a display
			// string like "name\ncategory" is searched by its name only.
			int line = urlString.indexOf("\n");

			if(line > 0)
				urlString = urlString.substring(0,line);
			
			if(debug) Log.v(LOG_TAG,"YRConfigure:lang("+lang+") query="+urlString);
			String jsonOut = null;
			try {
				String charset = StandardCharsets.UTF_8.name();
				// URL-encodes the text in UTF-8, so "New York" becomes "New+York".
				String query = URLEncoder.encode(urlString, charset);

				if (YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true)) {

					// For example, "Oslo" in English gives
					// ".../locations/suggest?language=en&q=Oslo".
					String urlStringNew = "https://www.yr.no/api/v0/locations/suggest?language="+lang+"&q="+query;
					jsonOut = getYrNames(urlStringNew, lang, charset);

				} else {


					// The language suffix comes right after the query, for example
					// "?s=Oslo&spr=eng".
					String urlStringNew = "https://www.yr.no/_/websvc/jsonforslagsboks.aspx?s=" + query+lang;
					jsonOut = getYrNames(urlStringNew, lang, charset);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return jsonOut;
		}

		private String getYrNames(String urlString,String lang, String charset) throws IOException {
			String jsonOut;
			CookieManager manager = new CookieManager();
			CookieHandler.setDefault(manager);
			HttpCookie cookie = new HttpCookie("lang", lang);
			cookie.setDomain("www.yr.no");
			cookie.setPath("/");
			cookie.setVersion(0);
			try {
				manager.getCookieStore().add(new URI(urlString), cookie);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if (debug) Log.v(LOG_TAG, "YRConfigure:url=" + urlString);
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setRequestProperty("Accept-Charset", charset);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine;
			StringBuilder response = new StringBuilder();
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			jsonOut = response.toString();
			return jsonOut;
		}

		@Override
		protected void onPostExecute(String result){
			running = false;
			if (isCancelled()) {
				return;
			}

			adapter = new ArrayAdapter<String>(adapter.getContext(),R.layout.search_item);
    		textView.setAdapter(adapter); 	
			city.clear();
			urls.clear();

			//Parse JSON. API might change.
			if(result != null){					
				try { 
					// The new format is expected to be _embedded.location[], where each entry has
					// name, category.name, country.name and id. Each entry is shown as
					// "name\ncategory  (country)", and with LANGUAGE on the stored name gets "
					// (No)".
					if (YRWidgetStore.getKey(YRConfigure.this, "NEWLOOK", true)) {

						JSONObject jObject = new JSONObject(result);
						jObject = jObject.getJSONObject("_embedded");
						JSONArray jArray = jObject.getJSONArray("location");
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObject2 = new JSONObject(jArray.getString(i));
							JSONObject jObject3 = new JSONObject(jObject2.getString("category"));
							JSONObject jObject4 = new JSONObject(jObject2.getString("country"));
							adapter.add(jObject2.getString("name") + "\n" + jObject3.getString("name") + "  (" + jObject4.getString("name") + ")");
							if (YRWidgetStore.getKey(YRConfigure.this, "LANGUAGE", false)) {
								city.add(jObject2.getString("name") + " (No)");
							} else {
								city.add(jObject2.getString("name"));
							}
							urls.add("https://www.yr.no" + getLanguageNbUrl(YRConfigure.this) + jObject2.getString("id") + "/meteogram.svg");

						}
					} else {
						JSONArray jArray = new JSONArray(result);
						if (jArray.length() > 1) {
							JSONArray jArray3 = new JSONArray(jArray.getString(1));
							for (int i = 0; i < jArray3.length(); i++) {
								JSONArray jArray2 = new JSONArray(jArray3.getString(i));
								adapter.add(jArray2.getString(0) + "\n" + jArray2.getString(2));
								city.add(jArray2.getString(0) + OLD_TAG);
								urls.add("https://www.yr.no" + jArray2.getString(1) + "avansert_meteogram.svg");

							}
						}
					}
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}
			running = false;
		}
				
		protected void onProgressUpdate(Integer... values) {
			
		}
	}
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	        final Intent data) {
	    switch (requestCode) {
	    	default:
	    		break;
	    }
	}
	
	@Override 
	public boolean onPrepareOptionsMenu (Menu menu){
		return true;				
	}
	/**
	 * On first start, both onCreate and onResume launch a nearby-places task.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	
		if(isLocationEnabled(this)) {
			Location l = getCurrentLocation(this);
			if (l != null) {
				if(debug) Log.d(LOG_TAG,"YRConfigure: OnCreate calling WidgetAppDumpLocationTask");
				new WidgetAppDumpLocationTask().execute(l, YRWidgetStore.haveFav(this),loc_name_array,loc_url_array, getLanguage(this), getNewLook(this));
			}
		}

		Criteria criteria;
		String best = null;

		criteria = new Criteria();

		// Get location frequency
		if(YRWidgetStore.getKey(this,"AUTO_LOCATION",true)) {				

			LocationManager mgr = this.locationManager;
			if (mgr == null) {
				throw new AssertionError("mgr is null");
			}
			best = mgr.getBestProvider(criteria, true);
			if(debug) Log.d(LOG_TAG,"YRConfigure: onResume best="+best);
			if(isLocationEnabled(this) && (best != null)) {
				if(debug) Log.d(LOG_TAG,"YRConfigure onResume requestLocationUpdates");
				this.locationManager.requestLocationUpdates(best,60000,500, this);
			}
		}
	}
	
	/**
	 * Picks the last-known fix with the smallest accuracy radius across enabled providers and
	 * stores it both as coordinates and as text. Latitude 59.33 and longitude 18.07 become " N
	 * 59.33 E 18.07 ", with a value of exactly 0 counted as S or W. Without any fix it rebuilds a
	 * Location from the stored position, so the method never returns null. String.format uses the
	 * default locale, so the decimal separator can be a comma.
	 */
	public static  Location getCurrentLocation(Context context){
		if(debug)Log.d(LOG_TAG,"YRConfigure: getCurrentLocation");
	    LocationManager mgr =
	      (LocationManager)context.getApplicationContext().
	        getSystemService(Context.LOCATION_SERVICE);

	    List<String> providers = mgr.getProviders(true);

	    Location where = null;

	    for (String provider : providers) {
			if(debug) Log.d(LOG_TAG,"YRConfigure: getCurrentLocation provider="+provider);
		    Location l = mgr.getLastKnownLocation(provider);

	      if (l == null) {
	        continue;
	      }
			if(debug) Log.d(LOG_TAG,"YRConfigure: getCurrentLocation where="+l);
	      // A lower getAccuracy value means a smaller error radius, so the tighter fix wins.
	      if (where == null || l.getAccuracy() < where.getAccuracy()) {
			if(debug) Log.d(LOG_TAG,"YRConfigure: getCurrentLocation location="+l);
			where = l;
	      }
	    }
	    String pos = "";
	    if(where != null){
	    	double lat = where.getLatitude();
	    	double lon = where.getLongitude();


			pos += (lat>0.0) ? " N " : " S ";
			pos += String.format("%.2f ", Math.abs(lat));
			pos += (lon>0.0) ? "E " : "W ";
			pos += String.format("%.2f ", Math.abs(lon));

			YRWidgetPrefs.storePosition(context, lat, lon);
			YRWidgetPrefs.storePosition(context, pos);


			if (debug) WidgetProvider.showNotification(context,"YRConfigure: getCurrentLocation() " , pos + "From New");
	    } else {
	    	// Stored above as storePosition(context, lat, lon), so the "lon" key holds the latitude.
	    	double lat = YRWidgetPrefs.getPositionLon(context);
	    	double lon = YRWidgetPrefs.getPositionLat(context);
	    	where = new Location("");//provider name is unecessary
	    	where.setLatitude(lat);
	    	where.setLongitude(lon);
			pos += (lat>0.0) ? " N " : " S ";
			pos += String.format("%.2f ", Math.abs(lat));
			pos += (lon>0.0) ? "E " : "W ";
			pos += String.format("%.2f ", Math.abs(lon));

	    	if(debug)WidgetProvider.showNotification(context,"YRConfigure: getCurrentLocation() " , pos + "From Old");
	    }
	    return where	;
	  }
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the requestLocationUpdates call in onResume, so updates stop while the
		// activity is not in front.
		locationManager.removeUpdates(this);
	}
	@Override
	public void onLocationChanged(Location location) {
		if (debug) Log.d(LOG_TAG,"YRConfigure: onLocationChanged  ");
		// Every update starts another task, which replaces the nearby-place lists when it
		// succeeds.
		new WidgetAppDumpLocationTask().execute(location, YRWidgetStore.haveFav(this),loc_name_array,loc_url_array, getLanguage(this), getNewLook(this));
	}
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Runs WidgetLocation.dumpLocation on a background thread for a Location and, on success,
	 * publishes the filled lists as the shared nearby-place lists.
	 */
	class WidgetAppDumpLocationTask extends AsyncTask<Object, Void, Boolean>{

	private List<String> error_array;
	private List<String> list_name;
	private List<String> list_url;

	protected Boolean doInBackground(Object... params)
	{
	     Location loc = (Location)params[0];
	     Boolean have_fav = (Boolean)params[1];
	     // Copies are filled here, so reloadAdapter on the main thread never reads a list being filled.
	     list_name = new ArrayList<String>((List<String>)params[2]);
	     list_url = new ArrayList<String>((List<String>)params[3]);
	     String language = (String)params[4];
	     Boolean newlook = (Boolean)params[5];

	     error_array = new ArrayList<String>();

	     try{
	    	 // Returns true when dumpLocation succeeds, false when it reports failure, and null on
	    	 // IOException.
	    	 if(WidgetLocation.dumpLocation(loc,have_fav,list_name,list_url,error_array,language, newlook)){
	 	    	 return true;
	    	 }
	     }catch (IOException e) {			
	    	 e.printStackTrace();
	    	 return null;
	     }
	     return false;		
	}
	 protected void onProgressUpdate(Integer... values) {    			
		String toast_txt = "Loading";
		Toast toast = Toast.makeText(YRConfigure.this,toast_txt , Toast.LENGTH_SHORT);
		toast.show();
	}		
	@Override 
	 protected void onPostExecute(Boolean flag) {
		try{
			if(flag){
				// The filled lists become the shared location lists that reloadAdapter appends.
				loc_name_array = list_name;
				loc_url_array = list_url;
				reloadAdapter();
			}else{
				if(!error_array.isEmpty()){
					Toast toast = Toast.makeText(YRConfigure.this, error_array.toString(), Toast.LENGTH_SHORT);
					toast.show();					
				}			
			}

			// Checks the location state again after each lookup, which requests permissions once
			// more if they are still missing.
			isLocationEnabled(YRConfigure.this);
		}catch (NullPointerException e){}		
	}
	}//End WidgetAppDumpTask
}
