/*
 * Checks that the launcher activity builds its three tabs with the expected tags, labels and
 * hosted activities, and that each hosted activity can itself be created and set up from the tab's
 * intent.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends DeviceTest {

    @Before
    public void setUp() throws Exception {
        host.Services.get(LogUploaderService.class);
    }

    @Test
    public void launcherHoldsTheReportPicturesAndLogTabs() throws Exception {
        TabHost tabs = Robolectric.buildActivity(MyTabActivity.class).setup().get().getTabHost();
        // Each row holds the tab tag, the expected indicator label and the simple class name of
        // the hosted activity.
        String[][] expected = {{"report", "Report", "MainActivity"}, {"pictures", "Add pictures", "AddPicturesActivity"},
            {"log", "Debug log", "LogActivity"}};
        for (String[] tab : expected) {
            TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tab[0]);
            assertEquals(tab[1], shadowOf(spec).getIndicatorLabel());
            Intent intent = shadowOf(spec).getContentAsIntent();
            assertEquals("com.teltario.loguploader." + tab[2], intent.getComponent().getClassName());
            // The class is loaded from the intent's own component, so the activity that is set up
            // is the one the tab really launches; a non-null decor view shows that its window was
            // built.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            assertNotNull(Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView());
        }
    }
}
