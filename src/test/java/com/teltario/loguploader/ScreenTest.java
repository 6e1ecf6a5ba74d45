/*
 * Drives the picture-adding screen and the log screen through Robolectric and checks what each
 * shows and stores. The picture test feeds picks in as the picker's result and removes them by
 * long press and a dialog answer. It then recreates, pauses and resumes the activity to check that
 * the picks and the screenshot choice survive in shared preferences, a system property and a fresh
 * activity. The log test writes the debug log file itself between builds of LogActivity and reads
 * back the shown text.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class ScreenTest extends DeviceTest {

    /**
     * Calls the grid's long-click listener directly, with no item view, then presses the given
     * button on the dialog it opened; idling the main looper afterwards runs any work the button
     * posted, so the adapter count read next is current.
     */
    private void longPressThen(GridView grid, int position, int button) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picturesArePickedRemovedAndHandedToTheReport() {
        ActivityController<AddPicturesActivity> controller = Robolectric.buildActivity(AddPicturesActivity.class).setup();
        AddPicturesActivity pictures = controller.get();
        pictures.findViewById(R.id.button_add_pictures).performClick();
        Intent picker = shadowOf(pictures).getNextStartedActivityForResult().intent;
        assertEquals("ASUS_MULTI_SELECT_PICKER", picker.getAction());
        ArrayList<String> picked = new ArrayList<>(Arrays.asList("content://media/external/images/media/7",
                "content://media/external/images/media/8", "content://media/external/images/media/9"));
        // Results are delivered to the very intent the click started, so the activity matches them
        // to its own request.
        shadowOf(pictures).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("multi-select-picker", picked));
        GridView grid = pictures.findViewById(R.id.gridView_add_pictures);
        assertEquals(3, grid.getAdapter().getCount());

        longPressThen(grid, 1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, grid.getAdapter().getCount());
        // Negative leaves all three; positive removes position 1, the media/8 URI, so media/7 and
        // media/9 are what get stored below.
        longPressThen(grid, 1, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, grid.getAdapter().getCount());

        pictures = controller.recreate().get();
        CheckBox screenshots = pictures.findViewById(R.id.checkbox_add_screenshot);
        assertTrue(screenshots.isChecked());
        // Clicking the screenshot row unchecks the box; pausing then saves the kept URIs with '*'
        // after each, and the property reads 0.
        pictures.findViewById(R.id.relativelayout_add_screenshot).performClick();
        controller.pause();
        assertEquals("content://media/external/images/media/7*content://media/external/images/media/9*",
                pictures.getSharedPreferences("sharedpreferences_add_pictures", Context.MODE_PRIVATE)
                        .getString("sharedpreferences_uri", null));
        assertEquals("0", SystemProperties.get("persist.asus.loguploader.pic"));

        View add = pictures.findViewById(R.id.button_add_pictures);
        add.performClick();
        picker = shadowOf(pictures).getNextStartedActivityForResult().intent;
        picked.clear();
        // Ids 10 through 18 are nine more; with the two kept that offers eleven, yet the grid
        // shows ten and the add button is disabled at that count.
        for (int id = 10; id < 19; id++) {
            picked.add("content://media/external/images/media/" + id);
        }
        shadowOf(pictures).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("multi-select-picker", picked));
        controller.resume();
        grid = pictures.findViewById(R.id.gridView_add_pictures);
        assertEquals(10, grid.getAdapter().getCount());
        assertFalse(add.isEnabled());
        longPressThen(grid, 9, AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isEnabled());
        // A freshly built activity still reads the box unchecked, so the choice was stored and not
        // only held in the old view.
        CheckBox again = Robolectric.buildActivity(AddPicturesActivity.class).setup().get()
                .findViewById(R.id.checkbox_add_screenshot);
        assertFalse(again.isChecked());
    }

    /**
     * Builds a LogActivity, waits until the latest dialog stops showing or Device.run's 5000 limit
     * passes, then drains the main looper so the loaded text is in place before it is read.
     */
    private String shownLog() {
        LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
        Device.run(() -> !ShadowAlertDialog.getLatestDialog().isShowing(), 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.log_content)).getText().toString();
    }

    @Test
    public void debugLogShowsItsLastThousandLines() throws Exception {
        assertEquals("", shownLog());

        new File(Device.LOG_DIR).mkdirs();
        FileWriter writer = new FileWriter(Device.LOG_DIR + "/BugReporter_Debug_Log.txt");
        writer.write("line 1\nline 2\n");
        writer.close();
        assertEquals("line 1\nline 2\n", shownLog());

        writer = new FileWriter(Device.LOG_DIR + "/BugReporter_Debug_Log.txt", true);
        for (int line = 3; line <= 1005; line++) {
            writer.write("line " + line + "\n");
        }
        writer.close();
        String[] lines = shownLog().split("\n");
        assertEquals(1000, lines.length);
        assertEquals("line 6", lines[0]);
        assertEquals("line 1005", lines[999]);
    }
}
