/*
 * Tests YRConfigure's Save for a widget. With exactly one place checked, Save is enabled, stores
 * that place's URL for the widget and redraws it. It then finishes with RESULT_OK and a result
 * intent aimed at YRWidgetWebView. With two places checked, Save is disabled and a click gives a
 * toast; with none it cancels. Offline, with NEWLOOK and DETAILED off, the stored URL is the plain
 * meteogram.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.vallara.YRWidgetHD.R;

/** J6 Save. */
public class SaveTest extends AppTest {

    @Test
    public void oneCheckedPlaceIsStoredForTheWidgetWhichIsUpdated() throws Exception {
        int id = widget(null);
        YRConfigure activity = configure(id);
        // Position 1 of the built-in list is Oslo, so OSLO is the URL expected to be stored.
        check(activity, 1);
        assertTrue(activity.findViewById(R.id.SaveButton).isEnabled());
        activity.findViewById(R.id.SaveButton).performClick();
        settle();

        assertEquals(OSLO, YRWidgetPrefs.getLocation(context, id));
        assertEquals(R.id.widget_layout, shadowOf(widgets).getViewFor(id).getId());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(id, result.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(YRWidgetWebView.class.getName(), result.getComponent().getClassName());
        // The result intent carries the widget id, the YRWidgetWebView component and web set to
        // true.
        assertTrue(result.getBooleanExtra("web", false));
    }

    @Test
    public void twoCheckedAskForOneAndNoneCloses() throws Exception {
        YRConfigure activity = configure(widget(null));
        check(activity, 0, 1);
        assertFalse(activity.findViewById(R.id.SaveButton).isEnabled());
        // performClick calls the listener even on a disabled view, so the pleaseSelect toast comes
        // from Save's own handler.
        activity.findViewById(R.id.SaveButton).performClick();
        assertEquals(activity.getString(R.string.pleaseSelect), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Clicking both entries again unchecks them, and Save with nothing checked cancels.
        check(activity, 0, 1);
        activity.findViewById(R.id.SaveButton).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void plainMeteogramWhenNeitherDetailedNorNewLook() throws Exception {
        disconnect();
        YRWidgetStore.storeKey(context, "NEWLOOK", false);
        YRWidgetStore.storeKey(context, "DETAILED", false);
        fixAt(59.91, 10.75);
        int id = widget(null);
        YRConfigure activity = configure(id);
        check(activity, 0);
        // No settle follows, so the location is expected to be stored before the click returns.
        activity.findViewById(R.id.SaveButton).performClick();
        // The stored URL is the Oslo place path ending in meteogram.svg, not
        // avansert_meteogram.svg.
        assertEquals("https://www.yr.no/place/Norway/Oslo/Oslo/Oslo/meteogram.svg", YRWidgetPrefs.getLocation(context, id));
    }
}
