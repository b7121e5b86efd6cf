/*
 * Tests widget updates started by redraw or update. A successful load renders the meteogram,
 * writes it to a PNG named by the search-button setting and the widget id, sets button visibility
 * and stores the update time. Offline or failed loads keep the last image, show the reload button
 * and a toast, and arm a short retry, and a second failure arms a longer one. Other tests cover
 * SDK 22, narrow width, unconfigured widgets, old-look URLs and auto location for a single widget.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.vallara.YRWidgetHD.R;

/** J7 widget update, J8 update failures, J13 auto location. */
public class UpdateTest extends AppTest {

    private int visibility(int widget, int button) {
        return view(widget).findViewById(button).getVisibility();
    }

    @Test
    public void theMeteogramIsRenderedSavedInTurnAndShown() throws Exception {
        int id = widget(STOCKHOLM);
        redraw(id);
        Bitmap meteogram = meteogram(id);
        assertEquals(828, meteogram.getWidth());
        assertEquals(300, meteogram.getHeight());
        // With full width, the default, the bitmap is 828 by 300 and the pixel at (2, 2) is white.
        assertEquals(Color.WHITE, meteogram.getPixel(2, 2));
        assertEquals(View.INVISIBLE, visibility(id, R.id.reloadButton));
        assertEquals(View.VISIBLE, visibility(id, R.id.widgetButton));
        assertTrue(YRWidgetPrefs.getUpdateTime(context, id) > 0);
        assertTrue(context.getFileStreamPath("yr_bitmap-0-" + id + ".png").exists());

        YRWidgetStore.storeKey(context, "SEARCH_BUTTON", true);
        redraw(id);
        // Once SEARCH_BUTTON is on, the PNG name changes from yr_bitmap-0- to yr_bitmap-1-, and
        // the old file is gone.
        assertFalse(context.getFileStreamPath("yr_bitmap-0-" + id + ".png").exists());
        assertTrue(context.getFileStreamPath("yr_bitmap-1-" + id + ".png").exists());
        assertEquals(View.INVISIBLE, visibility(id, R.id.widgetButton));
    }

    @Test
    public void belowAndroidMAConnectedNetworkCounts() throws Exception {
        int id = widget(STOCKHOLM);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 22 and restored in finally, because a static field set here would
        // otherwise stay changed for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            redraw(id);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(meteogram(id));
        // No toast at all means no network complaint was shown under the lower SDK.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutFullWidthTheMeteogramIsNarrowedToTheWidget() throws Exception {
        YRWidgetStore.storeKey(context, "WIDTH", false);
        int id = widget(STOCKHOLM);
        Bundle size = new Bundle();
        // The host reports a minimum size of 250 by 110. These options are set before redraw so
        // the task can read them.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        widgets.updateAppWidgetOptions(id, size);
        redraw(id);
        // With WIDTH off, the bitmap narrows from 828 to 681 for this size.
        assertEquals(681, meteogram(id).getWidth());
    }

    @Test
    public void anUnconfiguredWidgetSaysSo() throws Exception {
        int id = widget(null);
        redraw(id);
        assertEquals("YR Widget\nNot Configured", ((TextView) view(id).findViewById(R.id.textViewStart)).getText().toString());
        // The widget's start text and a toast both report that it is not configured.
        assertEquals("YR Widget not configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whenTheSiteIsDownTheStoredMeteogramStaysAndIsRetriedSoonThenLater() throws Exception {
        int id = widget(STOCKHOLM);
        redraw(id);
        YRWidgetPrefs.storeUpdateTime(context, id, 0);
        site.stop();
        redraw(id);
        // The failed load leaves the 828-wide bitmap from the first redraw in place.
        assertEquals(828, meteogram(id).getWidth());
        assertEquals(View.VISIBLE, visibility(id, R.id.reloadButton));
        // The first failure arms a retry about 5000 ms out and names the URL in the toast.
        assertEquals(5000, alarmIn(), 1000);
        assertEquals("YR Widget\nFailed to load image from\n" + STOCKHOLM, ShadowToast.getTextOfLatestToast());

        redraw(id);
        // A second failure moves the retry to 15 minutes, which is 900000 ms.
        assertEquals(15 * 60 * 1000, alarmIn(), 1000);
    }

    @Test
    public void anOldLookUrlIsReplacedOnTheThirdTry() throws Exception {
        YRWidgetStore.storeKey(context, "NEWLOOK", false);
        int id = widget("https://www.yr.no/place/Norway/Oslo/Oslo/Oslo/avansert_meteogram.svg");
        redraw(id);
        // One redraw of an old-look Oslo URL ends with STOCKHOLM stored, NEWLOOK turned on, an
        // alarm about 2000 ms out and a meteogram shown.
        assertEquals(STOCKHOLM, YRWidgetPrefs.getLocation(context, id));
        assertTrue(YRWidgetStore.getKey(context, "NEWLOOK", false));
        assertEquals(2000, alarmIn(), 1000);
        assertNotNull(meteogram(id));
    }

    @Test
    public void withoutNetworkAStaleWidgetGetsItsReloadButton() throws Exception {
        int id = widget(STOCKHOLM);
        disconnect();
        redraw(id);
        assertEquals(View.VISIBLE, visibility(id, R.id.reloadButton));
        assertEquals(5000, alarmIn(), 1000);
        // Offline, the reload button appears, a retry is armed about 5000 ms out and the toast
        // reads "No Network".
        assertEquals("No Network", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoLocationMovesASingleWidgetToTheNearestPlaceOnly() throws Exception {
        YRWidgetStore.storeKey(context, "AUTO_LOCATION", true);
        fixAt(59.91, 10.75);
        int id = widget(STOCKHOLM);
        update(id);
        // With AUTO_LOCATION on and a fix in Oslo, an update moves the only configured widget to
        // OSLO.
        assertEquals(OSLO, YRWidgetPrefs.getLocation(context, id));

        YRWidgetPrefs.setLocation(context, id, STOCKHOLM);
        int other = widget(STOCKHOLM);
        update(id, other);
        assertEquals(STOCKHOLM, YRWidgetPrefs.getLocation(context, id));
        // With a second configured widget, the update leaves both widgets at STOCKHOLM.
        assertEquals(STOCKHOLM, YRWidgetPrefs.getLocation(context, other));
    }
}
