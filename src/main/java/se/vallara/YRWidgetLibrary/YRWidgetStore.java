/*
 * Stores global boolean and integer settings and a list of favourite locations, in the same
 * preference file as YRWidgetPrefs but under keys prefixed "FAV". Favourites form an indexed list:
 * "FAVFAV_NR" holds the count n, and each entry from 0 to n-1 keeps a name under
 * "FAVFAV_STR_NAME"+i and a URL under "FAVFAV_STR_URL"+i. storeFav appends at index n, isFav and
 * getFav scan the indices below n, and delFav rewrites the surviving entries to indices 0 upward
 * and lowers the count.
 */
package se.vallara.YRWidgetLibrary;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------------------
// Store and retreive 
//------------------------------------------------------------------------------------------
public class YRWidgetStore {
    private static final String PREFS_NAME = "se.vallara.YRWidget.WidgetProvider";
    private static final String PREF_PREFIX_KEY = "FAV";

    //---------------------------------
    // Support Boolean available for keys
    //---------------------------------
    public static boolean getKey(Context context,String key,boolean def) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key such as "DEBUG" is stored as "FAVDEBUG"; def is returned when it was never
        // written.
        return prefs.getBoolean(PREF_PREFIX_KEY + key,def);
    }

    //-----------------------------------
    // Store boolean available for keys
    //----------------------------------
    public static void storeKey(Context context,String key, Boolean value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_PREFIX_KEY + key,value);
        // commit writes synchronously, so the value is persisted before the method returns.
        prefs.commit();
    }

    //-----------------------
    // Store fav
    //-----------------------
    public static boolean storeFav(Context context,String new_name,String new_url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        // nr is both the current count and the index the new entry receives.
        int nr=prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);

        // The stored name gets " *" appended, e.g. "X" is stored as "X *", so that is what is looked up.
        if(!isFav(context,"FAV_STR_NAME",new_name+" *")) {
            // Duplicates are judged by name alone, so a second URL under an existing name is
            // refused and the method returns false.
            editor.putString(PREF_PREFIX_KEY +"FAV_STR_NAME"+nr, new_name+" *");
            editor.putString(PREF_PREFIX_KEY +"FAV_STR_URL"+nr, new_url);
            editor.putInt(PREF_PREFIX_KEY + "FAV_NR", nr + 1);
            editor.commit();
            return true;
        }
        return false;
    }

    //----------------------------------------------------
    // IS - It a - Location - Favorite
    //----------------------------------------------------
    public static boolean isFav(Context context,String where,String new_name) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int nr=prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
        for (int i = 0; i < nr; i++) {
            // where names the list to scan, "FAV_STR_NAME" or "FAV_STR_URL"; a missing slot reads
            // as "Error Location".
            String stored=prefs.getString(PREF_PREFIX_KEY + where + i, "Error Location");
            if(new_name.equals(stored))return true;
            }
        return false;
    }
    //-------------------------------------------
    // Do we have any Favorites ?
    //-------------------------------------------------------

    public static boolean haveFav(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int nr=prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
        // Any nonzero count returns true, even if some slots below it are empty.
        if(nr!=0)return true;
        else return false;
    }
    //-------------------------------------------
    //  GET - Favorite 
    //-------------------------------------------------------
    public static List<String> getFav(Context context,String where) {
        List<String> mList = new ArrayList<String>();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int nr=prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
        for (int i = 0; i < nr; i++) {
            String stored=prefs.getString(PREF_PREFIX_KEY + where + i, null);
            // Missing slots are skipped, so the returned list can be shorter than FAV_NR.
            if(stored!=null)mList.add(stored);
        }
        return mList;
    }
    //---------------------------------------
    // DEL - Favorite
    //--------------------------------------------------
    public static void delFav(Context context,String new_name,String new_url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        int nr=prefs.getInt(PREF_PREFIX_KEY + "FAV_NR", 0);
        List<String> mListName   = new ArrayList<String>();
        List<String> mListUrl   = new ArrayList<String>();
        int save=0;
        boolean remove=false;
        // Example with entries A, B, C and B deleted: A is kept, B's keys are removed and C is
        // kept, then A is written to index 0, C to index 1 and the count set to 2; C's old keys at
        // index 2 stay but lie past the count.
        for (int i = 0; i < nr; i++) {
            String old_name=prefs.getString(PREF_PREFIX_KEY + "FAV_STR_NAME"+i, "Error Location");
            String old_url=prefs.getString(PREF_PREFIX_KEY + "FAV_STR_URL"+i, "Error Location");
            // Remove current;
            if(old_name.equals(new_name) && old_url.equals(new_url)) {
                editor.remove(PREF_PREFIX_KEY + "FAV_STR_NAME" + i);
                editor.remove(PREF_PREFIX_KEY + "FAV_STR_URL" + i);
                remove=true;
            }
            else if(!old_name.equals("Error Location")) {
                mListName.add(old_name);
                mListUrl.add(old_url);
                save++;
            }
            else {
                // Slots with no stored name are dropped in the same compaction.
                editor.remove(PREF_PREFIX_KEY + "FAV_STR_NAME" + i);
                editor.remove(PREF_PREFIX_KEY + "FAV_STR_URL" + i);
                remove=true;
            }
        }
        // Nothing is written when no entry matched and no slot was empty.
        if(remove==true) {
            for (int i = 0; i < save; i++) {
                editor.putString(PREF_PREFIX_KEY + "FAV_STR_NAME" + i, mListName.get(i));
                editor.putString(PREF_PREFIX_KEY + "FAV_STR_URL" + i, mListUrl.get(i));
            }
            editor.putInt(PREF_PREFIX_KEY + "FAV_NR", save);
            editor.commit();
        }
    }

    //----------------------------------------------
    // Support Integer available for keys
    //----------------------------------------------
    public static int getInt(Context context,String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 for a key that was never stored, e.g. TIMER before any choice.
        return prefs.getInt(PREF_PREFIX_KEY + key,0);
    }

    //----------------------------------------------
    // Store Integer available for keys
    //----------------------------------------------
    public static void storeInt(Context context, String key, int integer) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + key, integer);
        prefs.commit();
    }

}
