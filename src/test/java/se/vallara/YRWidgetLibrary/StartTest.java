package se.vallara.YRWidgetLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.vallara.YRWidgetHD.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPlaceListAndShowEnablesOnCheck() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("se.vallara.YRWidgetHD", YRConfigure.class.getName());
        YRConfigure activity = Robolectric.buildActivity(YRConfigure.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertEquals("Stockholm", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(((Button) activity.findViewById(R.id.AppButton01)).isEnabled());
        assertFalse(((Button) activity.findViewById(R.id.SaveButton)).isEnabled());
    }
}
