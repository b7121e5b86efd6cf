/*
 * Tests YROptions, built from the AppWidgetId and WebView extras. Checkboxes and radios store
 * their YRWidgetStore keys and redraw the widget. The reload spinner stores TIMER and re-arms the
 * alarm, and the last-update line follows YRWidgetPrefs. Auto location can be edited only while
 * fewer than two widgets are configured, and web mode shows five options without the spinner.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import se.vallara.YRWidgetHD.R;

/** J11 options. */
public class OptionsTest extends AppTest {

    private YROptions options(int widgetId, boolean web) {
        // In OptionsTest, widget id 0 with WebView true opens the web-only screen.
        Intent intent = new Intent(context, YROptions.class).putExtra("AppWidgetId", widgetId).putExtra("WebView", web);
        return Robolectric.buildActivity(YROptions.class, intent).setup().get();
    }

    private static String text(YROptions options, int id) {
        return ((TextView) options.findViewById(id)).getText().toString();
    }

    @Test
    public void checkboxesAndRadiosStoreTheirKeysAndRedrawTheWidget() throws Exception {
        int id = widget(STOCKHOLM);
        YROptions options = options(id, false);
        options.findViewById(R.id.OptionHideSearch).performClick();
        settle();
        // The key is read with a default of false, so only a stored true passes. The settle before
        // it lets the redraw finish, and the redraw hides widgetButton.
        assertTrue(YRWidgetStore.getKey(context, "SEARCH_BUTTON", false));
        assertEquals(View.INVISIBLE, view(id).findViewById(R.id.widgetButton).getVisibility());

        options.findViewById(R.id.radio_half).performClick();
        settle();
        // The key is read with a default of true, so false proves that radio_half stored it.
        assertFalse(YRWidgetStore.getKey(context, "WIDTH", true));
    }

    @Test
    public void theIntervalIsStoredAndTheAlarmReArmedAndTheLastUpdateShown() throws Exception {
        int id = widget(STOCKHOLM);
        YROptions options = options(id, false);
        assertEquals("Last update: Never", text(options, R.id.lastUpdate));

        ((Spinner) options.findViewById(R.id.OptionsReloadTimes)).setSelection(1, false);
        // setSelection is called without animation. Idling the main looper then delivers the
        // selection to the screen's listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, YRWidgetStore.getInt(context, "TIMER"));
        // Position 1 of int_timer_menu is a number of seconds; times 1000 it should equal the next
        // alarm within one second.
        assertEquals(context.getResources().getIntArray(R.array.int_timer_menu)[1] * 1000L, alarmIn(), 1000);

        redraw(id);
        // A new options screen is built because the last-update text is read when the screen is
        // set up.
        assertEquals("Last update: " + YRWidgetPrefs.getUpdateDate(context, id), text(options(id, false), R.id.lastUpdate));
    }

    @Test
    public void autoLocationIsEditableWithLocationOnAndAtMostOneConfiguredWidget() throws Exception {
        fixAt(59.91, 10.75);
        // DEBUG on makes the debug view show the widget counts.
        YRWidgetStore.storeKey(context, "DEBUG", true);
        int id = widget(STOCKHOLM);
        assertTrue(options(id, false).findViewById(R.id.OptionUpdateLocation).isEnabled());

        widget(null);
        widget(STOCKHOLM);
        YROptions options = options(id, false);
        // Three widgets now exist and two of them are configured, giving "widgets=3/2", so auto
        // location is disabled with the help text explaining why.
        assertFalse(options.findViewById(R.id.OptionUpdateLocation).isEnabled());
        assertTrue(text(options, R.id.debug).startsWith("widgets=3/2\n"));
        assertEquals("Auto update disabled due to more than one widget running.", text(options, R.id.helpText));
    }

    @Test
    public void webModeShowsTheFiveWebOptions() throws Exception {
        YROptions options = options(0, true);
        // The reload spinner is absent from the layout in web mode, not just hidden.
        assertNull(options.findViewById(R.id.OptionsReloadTimes));
        for (int box : new int[] {R.id.OptionCheckBoxDetailed, R.id.OptionChoiceLocation, R.id.OptionLanguage,
                R.id.OptionDebug, R.id.OptionNewLook}) {
            assertEquals(View.VISIBLE, options.findViewById(box).getVisibility());
        }
        options.findViewById(R.id.OptionCheckBoxDetailed).performClick();
        // DETAILED is read with a default of true, so false shows the click stored it.
        assertFalse(YRWidgetStore.getKey(context, "DETAILED", true));
    }
}
