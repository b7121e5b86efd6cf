/*
 * Tests YRConfigure's place list and its menus, always opened with configure(0), so without a
 * widget. One stored favourite replaces the built-in places and is marked " *". With NEWLOOK off
 * the built-in places carry " !". The options menu opens YROptions in web mode, and About shows a
 * dialog. longPress drives the context menu, checking each item's enabled state before it clicks
 * the item or dismisses the menu.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.vallara.YRWidgetHD.R;

/** J2 place list and menu, J5 favourites. */
public class ConfigureTest extends AppTest {

    @Test
    public void favouritesTakeThePlaceOfTheBuiltInPlaces() throws Exception {
        YRWidgetStore.storeFav(context, "Berlin", "https://www.yr.no/en/content/2-2950159/meteogram.svg");
        // A single favourite gives a one-entry list, so neither Stockholm nor Oslo is listed.
        assertEquals(List.of("Berlin *"), entries(configure(0)));
    }

    @Test
    public void oldLookListsTheBuiltInPlacesMarked() throws Exception {
        YRWidgetStore.storeKey(context, "NEWLOOK", false);
        List<String> names = entries(configure(0));
        assertEquals("Stockholm !", names.get(0));
        // In the old look Oslo also gets " (No)" after its marker.
        assertEquals("Oslo ! (No)", names.get(1));
    }

    @Test
    public void menuOpensWebOptionsAndAboutShowsTheVersion() throws Exception {
        YRConfigure activity = configure(0);
        shadowOf(activity).clickMenuItem(R.id.options);
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(YROptions.class.getName(), options.getComponent().getClassName());
        assertTrue(options.getBooleanExtra("WebView", false));

        shadowOf(activity).clickMenuItem(R.id.about);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The About message is the about_text resource followed by " 2.4 HD".
        assertEquals(activity.getString(R.string.about_text) + " 2.4 HD", message);
    }

    /** Long-presses an entry and picks a context-menu item, as a user does. */
    private static void longPress(YRConfigure activity, int position, int item, boolean enabled) {
        ListView list = activity.findViewById(R.id.list);
        // getChildAt indexes the rows that are laid out, so position must be a visible row; both
        // built-in places are visible here.
        list.getChildAt(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // add_fav is the menu's first item and any other item is taken as the second, delete.
        int index = item == R.id.add_fav ? 0 : 1;
        MenuItem menuItem = (MenuItem) items.getAdapter().getItem(index);
        assertEquals(item, menuItem.getItemId());
        // The enabled state is asserted before any click, so a wrong enable rule fails here.
        assertEquals(enabled, menuItem.isEnabled());
        if (enabled) items.performItemClick(items.getChildAt(index), index, index);
        else menu.dismiss();
        // Idling the main looper runs the chosen action before the caller reads the list again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void longPressAddsAndDeletesAFavourite() throws Exception {
        YRConfigure activity = configure(0);
        // Oslo is not yet a favourite, so delete is disabled and add is enabled. Once added, Oslo
        // is the only favourite and therefore the first entry.
        longPress(activity, 1, R.id.delete, false);
        longPress(activity, 1, R.id.add_fav, true);
        assertEquals("Oslo *", entries(activity).get(0));

        // Entry 0 is now the favourite "Oslo *", so add is disabled. Deleting it leaves no
        // favourites, and the built-in list returns with Stockholm first.
        longPress(activity, 0, R.id.add_fav, false);
        longPress(activity, 0, R.id.delete, true);
        assertEquals("Stockholm", entries(activity).get(0));
    }
}
