/*
 * Tests searching by name in YRConfigure. type sets the field's text and settles so suggestions
 * can arrive, and pick calls the field's item listener directly. One character gives no
 * suggestions and two give matches. A picked place becomes a favourite only once. In the old look
 * the pick gets a " !" marker and a place-path URL, and with LANGUAGE on the name and link are the
 * Norwegian ones.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import java.util.List;

import org.junit.Test;

import se.vallara.YRWidgetHD.R;

/** J3 search by name. */
public class SearchTest extends AppTest {

    private static AutoCompleteTextView type(YRConfigure activity, String text) throws Exception {
        AutoCompleteTextView field = activity.findViewById(R.id.autoCompleteTextView1);
        field.setText(text);
        settle();
        return field;
    }

    private static void pick(AutoCompleteTextView field, int position) throws Exception {
        // Passing null views means the handler has to work from the position alone.
        field.getOnItemClickListener().onItemClick(null, null, position, position);
        settle();
    }

    @Test
    public void twoCharactersGiveSuggestionsAndPickingOneStoresAFavouriteOnce() throws Exception {
        YRConfigure activity = configure(0);
        // One character is too short, so the adapter stays empty.
        assertEquals(0, type(activity, "O").getAdapter().getCount());

        AutoCompleteTextView field = type(activity, "Os");
        // A new-look suggestion is the name, a newline, the type and two spaces before the
        // country; the old-look one below has a single space.
        assertEquals(List.of("Oslo\nCity  (Norway)"), entries(field.getAdapter()));
        pick(field, 0);
        assertEquals("Oslo *", entries(activity).get(0));
        assertEquals(List.of(OSLO),
                YRWidgetStore.getFav(context, "FAV_STR_URL"));

        pick(type(activity, "Os"), 0);
        // Picking Oslo a second time leaves a single favourite name, so a repeated pick is not
        // stored twice.
        assertEquals(1, YRWidgetStore.getFav(context, "FAV_STR_NAME").size());
    }

    @Test
    public void oldLookSearchesTheOldServiceAndMarksItsPlaces() throws Exception {
        YRWidgetStore.storeKey(context, "NEWLOOK", false);
        YRConfigure activity = configure(0);
        AutoCompleteTextView field = type(activity, "Berl");
        assertEquals(List.of("Berlin\nCity (Germany)"), entries(field.getAdapter()));
        pick(field, 0);
        // An old-look pick is stored with both markers, " ! *".
        assertEquals(List.of("Berlin ! *"), YRWidgetStore.getFav(context, "FAV_STR_NAME"));
        assertEquals(List.of("https://www.yr.no/place/Germany/Berlin/Berlin/avansert_meteogram.svg"),
                YRWidgetStore.getFav(context, "FAV_STR_URL"));
    }

    @Test
    public void norwegianSearchAsksInNorwegianAndLinksTheNorwegianPage() throws Exception {
        YRWidgetStore.storeKey(context, "LANGUAGE", true);
        AutoCompleteTextView field = type(configure(0), "Tall");
        pick(field, 0);
        assertEquals(List.of("Tallinn (No) *"), YRWidgetStore.getFav(context, "FAV_STR_NAME"));
        // With LANGUAGE on, the stored name gets " (No)" and the link starts with the nb/innhold
        // path.
        assertTrue(YRWidgetStore.getFav(context, "FAV_STR_URL").get(0).startsWith("https://www.yr.no/nb/innhold/2-588409/"));
    }
}
