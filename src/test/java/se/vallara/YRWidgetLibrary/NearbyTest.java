/*
 * Tests the nearby-places part of YRConfigure. With a location fix, places near it are appended
 * after any favourites. Show hands on one URL per entry as YRWidget_url0, YRWidget_url1 and so on,
 * with YRWidget_url_count giving how many. Other tests cover a fix in Norway in the new and old
 * look, SDK 22 and no granted permission. The last test covers a fix that disappears after the
 * position was stored once, and a fix with no places near it.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.vallara.YRWidgetHD.R;

/** J4 places near me. */
public class NearbyTest extends AppTest {

    /** The URLs that Show hands on for every entry of the list. */
    private static List<String> urls(YRConfigure activity) {
        // Every position is checked so that Show passes one URL per entry, in list order.
        int[] all = new int[((ListView) activity.findViewById(R.id.list)).getCount()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        Intent show = show(activity, all);
        List<String> urls = new ArrayList<>();
        // Reads YRWidget_url0 up to count - 1. A missing count gives an empty list.
        for (int i = 0; i < show.getIntExtra("YRWidget_url_count", 0); i++) urls.add(show.getStringExtra("YRWidget_url" + i));
        return urls;
    }

    @Test
    public void aFixNearPlacesAppendsThemWithTheirMeteograms() throws Exception {
        YRWidgetStore.storeFav(context, "Berlin", "https://www.yr.no/en/content/2-2950159/meteogram.svg");
        fixAt(59.35, 18.02);
        YRConfigure activity = configure(0);
        // The nearby places Solna and Stockholm follow the favourite Berlin, and each one brings
        // its own meteogram URL.
        assertEquals(List.of("Berlin *", "Solna", "Stockholm"), entries(activity));
        assertEquals(List.of("https://www.yr.no/en/content/2-2950159/meteogram.svg",
                "https://www.yr.no/en/content/2-900101/meteogram.svg",
                STOCKHOLM), urls(activity));
    }

    @Test
    public void norwayGetsOneAndOldLookThePlacePath() throws Exception {
        fixAt(59.91, 10.75);
        // In the new look the first nearby URL for this fix is exactly OSLO.
        assertEquals(OSLO, urls(configure(0)).get(0));

        YRWidgetStore.storeKey(context, "NEWLOOK", false);
        YRConfigure activity = configure(0);
        // In the old look nearby places are marked " !" and their URLs use the place path ending
        // in avansert_meteogram.svg.
        assertEquals(List.of("Oslo !", "Sandvika !"), entries(activity));
        assertEquals("https://www.yr.no/place/Norway/Oslo/Oslo/Oslo/avansert_meteogram.svg", urls(activity).get(0));
    }

    @Test
    public void belowAndroidMTheProvidersAreAskedWithoutARuntimeCheck() throws Exception {
        fixAt(59.91, 10.75);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 22, and the finally block restores it so the change cannot leak
        // into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertTrue(entries(configure(0)).contains("Sandvika"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void withoutPermissionItAsks() throws Exception {
        // Without fixAt no location permission was granted, so YRConfigure requests
        // ACCESS_FINE_LOCATION as the first permission.
        YRConfigure activity = configure(0);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void withoutAFixTheStoredPositionIsUsedAndNoPlacesNearGiveAToast() throws Exception {
        fixAt(59.91, 10.75);
        configure(0);
        // The first configure has already seen the fix. After the last known location is cleared,
        // the second configure is still expected to list Sandvika from the stored position.
        shadowOf(context.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertTrue(entries(configure(0)).contains("Sandvika"));

        fixAt(0, 0);
        configure(0);
        // A fix at 0, 0 has no places near it, and the expected toast text is "[Location No
        // results]".
        assertEquals("[Location No results]", ShadowToast.getTextOfLatestToast());
    }
}
