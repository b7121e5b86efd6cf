/*
 * Tests, under Robolectric, that Show on the configure screen passes the checked meteogram URLs to
 * the YRWidgetWebView activity, which lays them out as linked images in its web view. It also
 * checks that the web view's menu items open search, options and the about dialog. The search
 * round trip runs in a set order: the web view starts the configure screen for a result, that
 * screen finishes with its own intent, and the result is fed back so the web view restarts with
 * the new selection.
 */
package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import se.vallara.YRWidgetHD.R;

/** J9 Show and J10 web view. */
public class WebViewTest extends AppTest {

    /**
     * Reads back the HTML that the activity last passed to loadDataWithBaseURL on its webview1
     * view, as recorded by Robolectric's shadow.
     */
    static String page(YRWidgetWebView view) {
        return shadowOf((WebView) view.findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showOpensTheWebViewWithEveryCheckedMeteogram() throws Exception {
        // Checking places 0 and 1 gives two URLs in that order; the count extra tells the web view
        // how many numbered url extras to read.
        Intent intent = show(configure(0), 0, 1);
        assertEquals(2, intent.getIntExtra("YRWidget_url_count", 0));
        assertEquals(STOCKHOLM, intent.getStringExtra("YRWidget_url0"));
        assertEquals(OSLO, intent.getStringExtra("YRWidget_url1"));

        String page = page(Robolectric.buildActivity(YRWidgetWebView.class, intent).setup().get());
        // Each image is wrapped in a link to the place's page, with the id prefixed 2- for
        // Stockholm and 1- for Oslo.
        assertTrue(page, page.contains("<A HREF=https://www.yr.no/en/content/2-2673730><IMG SRC=" + STOCKHOLM));
        assertTrue(page, page.contains("<A HREF=https://www.yr.no/en/content/1-72837><IMG SRC=" + OSLO));
    }

    @Test
    public void searchMenuHandsTheCheckedPlacesBackAndTheWebViewOpensThem() throws Exception {
        Intent first = new Intent(context, YRWidgetWebView.class).putExtra("YRWidget_url_count", 1).putExtra("YRWidget_url0", OSLO);
        YRWidgetWebView view = Robolectric.buildActivity(YRWidgetWebView.class, first).setup().get();
        shadowOf(view).clickMenuItem(R.id.option_search);
        ShadowActivity.IntentForResult search = shadowOf(view).getNextStartedActivityForResult();
        // This extra marks the configure screen as opened from the web view, so on Show it
        // finishes with a result instead of starting a web view itself.
        assertTrue(search.intent.getBooleanExtra("WebView", false));

        YRConfigure configure = Robolectric.buildActivity(YRConfigure.class, search.intent).setup().get();
        show(configure, 0, 1);
        assertTrue(configure.isFinishing());
        Intent result = shadowOf(configure).getResultIntent();
        assertEquals(2, result.getIntExtra("YRWidget_url_count", 0));

        // Feeding the result back makes the web view start that same intent and finish, so the new
        // selection replaces the old page.
        shadowOf(view).receiveResult(search.intent, Activity.RESULT_OK, result);
        assertEquals(result, shadowOf(view).getNextStartedActivity());
        assertTrue(view.isFinishing());
    }

    @Test
    public void optionsAndAboutMenus() throws Exception {
        Intent intent = new Intent(context, YRWidgetWebView.class).putExtra("YRWidget_url_count", 1).putExtra("YRWidget_url0", OSLO);
        YRWidgetWebView view = Robolectric.buildActivity(YRWidgetWebView.class, intent).setup().get();
        shadowOf(view).clickMenuItem(R.id.options);
        assertEquals(YROptions.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        shadowOf(view).clickMenuItem(R.id.about);
        // The about dialog's message must end with the app's version name, here 2.4 HD.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(" 2.4 HD"));
    }
}
