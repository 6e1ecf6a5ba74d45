/*
 * Runs the report flow on the form from start to end: picking a reason through the category grid
 * and reason list, filling the fields, adding pictures and sending. The test then follows packing,
 * encryption, the upload to the test report server and the result notification. Other tests cover
 * the form's warnings, the reason codes and modem flag sent to the service, the pack-fail timeout,
 * a failed upload with its retry from the notification, and the upload progress notification.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import host.ReportServer;
import host.Services;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

public class ReportTest extends DeviceTest {
    /**
     * The report form, built after Wi-Fi is announced as up, so uploads can go out.
     */
    private ActivityController<MainActivity> form;

    @Before
    public void setUp() throws Exception {
        // The service exists before Wi-Fi comes up and before the form is built; pending service
        // starts are delivered last, so the form can bind.
        Services.get(LogUploaderService.class);
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        form = Robolectric.buildActivity(MainActivity.class).setup();
        Services.deliver();
    }

    /** Picks a reason as the user does: reason button, category grid, reason list. */
    private void choose(int category, int reason) {
        // Robolectric only records started activities, so each chooser is built by hand from the
        // intent the previous screen started for result, and its result is fed back up; both
        // chooser screens must finish after a pick.
        MainActivity main = form.get();
        main.findViewById(R.id.reasonpicker).performClick();
        Intent toCategory = shadowOf(main).getNextStartedActivityForResult().intent;
        Category grid = Robolectric.buildActivity(Category.class, toCategory).setup().get();
        GridView view = grid.findViewById(R.id.gridviewsample);
        // Position and id are both the index, so choose(3, 0) takes the fourth category and its
        // first reason.
        view.performItemClick(null, category, category);
        Intent toReasons = shadowOf(grid).getNextStartedActivityForResult().intent;
        ErrorTypes list = Robolectric.buildActivity(ErrorTypes.class, toReasons).setup().get();
        ListView reasons = list.findViewById(R.id.listview);
        reasons.performItemClick(null, reason, reason);
        assertTrue(list.isFinishing());
        shadowOf(grid).receiveResult(toReasons, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(grid.isFinishing());
        shadowOf(main).receiveResult(toCategory, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
    }

    /**
     * The service receives the subject and description merged as "[Subject]:...
     * [Descriptions]:...", as the report text shows.
     */
    private void fill(String description) {
        ((EditText) form.get().findViewById(R.id.reason_title_second_edittext)).setText("Headset");
        ((EditText) form.get().findViewById(R.id.other_field)).setText(description);
        ((EditText) form.get().findViewById(R.id.edit_reporter)).setText("Kim");
    }

    /**
     * Registers two content URIs with readable bytes on the service's content resolver, because
     * the service is the one that opens them; returns them as the picker result, then taps the
     * screenshot row and pauses the screen.
     */
    private void addPictures() {
        ActivityController<AddPicturesActivity> pictures = Robolectric.buildActivity(AddPicturesActivity.class).setup();
        pictures.get().findViewById(R.id.button_add_pictures).performClick();
        Intent picker = shadowOf(pictures.get()).getNextStartedActivityForResult().intent;
        ArrayList<String> picked = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + id);
            shadowOf(Services.get(LogUploaderService.class).getContentResolver()).registerInputStream(uri,
                    new ByteArrayInputStream(("picture " + id).getBytes(StandardCharsets.UTF_8)));
            picked.add(uri.toString());
        }
        Intent result = new Intent().putStringArrayListExtra("multi-select-picker", picked);
        shadowOf(pictures.get()).receiveResult(picker, Activity.RESULT_OK, result);
        pictures.get().findViewById(R.id.relativelayout_add_screenshot).performClick();
        pictures.pause();
    }

    private Notification result() {
        // The result notification's id, used for the sent, not-sent and pack-fail results.
        return Device.notification(1001);
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void reportIsPackedEncryptedUploadedAndNotified() throws Exception {
        // A screenshot planted in the log folder must not end up in the pack.
        new File(Device.LOG_DIR, "Screenshots").mkdirs();
        Files.write(Paths.get(Device.LOG_DIR, "Screenshots", "shot.png"), new byte[] {1});
        addPictures();
        choose(3, 0);
        Button picker = form.get().findViewById(R.id.reasonpicker);
        // Category 3, reason 0 is the Bluetooth connection reason, which the report text later
        // shows as code 18001.
        assertEquals("Fail to connect a Bluetooth device", picker.getText().toString());
        fill("It drops the connection");
        form.get().findViewById(R.id.send_button).performClick();

        // Waits up to 60 s for packing, encryption and the upload to post the result.
        assertTrue(Device.run(() -> result() != null, 60000));
        assertEquals("Report sent", title(result()));
        assertTrue(form.get().isFinishing());
        // The pack as received holds a logcat file, report.txt with the reason and the merged
        // description, both pictures numbered in pick order with their own bytes, and no
        // screenshots; no .sec part is left on storage.
        Map<String, String> pack = Device.receivedPack();
        assertTrue(pack.keySet().toString(), pack.keySet().stream().anyMatch(name -> name.endsWith("/logcat.txt")));
        String report = pack.get("report/report.txt");
        assertTrue(report, report.contains("reason: 18001\nmodem_crash: 0\n"));
        assertTrue(report, report.contains("description: [Subject]:Headset [Descriptions]:It drops the connection\nreporter: Kim"));
        assertEquals("picture 1", pack.get("pictures/picture1.jpg"));
        assertEquals("picture 2", pack.get("pictures/picture2.jpg"));
        assertFalse(pack.keySet().toString(), pack.keySet().stream().anyMatch(name -> name.startsWith("Screenshots/")));
        assertFalse(Device.partsLeft());
        String log = new String(Files.readAllBytes(Paths.get(Device.LOG_DIR, "BugReporter_Debug_Log.txt")), StandardCharsets.UTF_8);
        // The debug log must record both the final upload and each finished part.
        assertTrue(log, log.contains("finally upload ") && log.contains(".sec done"));
        Robolectric.buildActivity(MainActivity.class).setup(); // the next form binds to the service again
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendWithoutReasonOrDescriptionOnlyWarns() {
        // A missing reason and a blank description each raise a titled warning; whitespace counts
        // as blank, and no service is started.
        fill("It drops the connection");
        form.get().findViewById(R.id.send_button).performClick();
        assertEquals("No reason", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        choose(0, 0);
        fill("  ");
        form.get().findViewById(R.id.send_button).performClick();
        assertEquals("No description", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void modemReasonsSendModemCrashAndTheReporterIsKept() {
        // Each row holds the category, the reason, the expected reason code and the modem_crash
        // flag; {6, 1, 8002, 1} is a modem reason with the flag set, while {0, 1, 12001, 1} shows
        // the flag is not limited to category 6.
        int[][] cases = {{6, 0, 8003, 1}, {6, 1, 8002, 1}, {0, 1, 12001, 1}, {6, 2, 8001, 0}, {0, 0, 12002, 0}};
        for (int[] reason : cases) {
            choose(reason[0], reason[1]);
            fill("It fails");
            form.get().findViewById(R.id.send_button).performClick();
            // Each send starts the upload service with manual-action first and then the timeout
            // service with startTimer.
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals("manual-action", sent.getAction());
            assertEquals(reason[2], sent.getIntExtra("reason", 0));
            assertEquals(reason[3], sent.getIntExtra("modem_crash", -1));
            assertEquals("startTimer", shadowOf(app).getNextStartedService().getAction());
        }
        // A newly built form shows the last reporter, so the name is kept between forms.
        EditText reporter = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.edit_reporter);
        assertEquals("Kim", reporter.getText().toString());
    }

    @Test
    public void silentLogToolEndsInPackFailAndReleasesTheForm() {
        // The log tool never answers here, so after a send the status stays processing, the wake
        // lock is held and the service stays in the foreground.
        choose(0, 0);
        fill("It fails");
        form.get().findViewById(R.id.send_button).performClick();
        Services.deliver();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LogUploaderService.STATUS_LOG_CREATER_PROCESSING, MainActivity.PROCESSSTATUS);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNotNull(shadowOf(Services.get(LogUploaderService.class)).getLastForegroundNotification());

        // Moving the main looper clock forward by the full timeout fires TimeOutService's timer
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TimeOutService.TIMEOUT));
        Services.deliver();
        // The pack-fail notification is posted, the form closes, the wake lock is released and
        // foreground mode ends.
        assertEquals("Logs not packed", title(result()));
        assertTrue(form.get().isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(Services.get(LogUploaderService.class)).isForegroundStopped());
    }

    @Test
    public void failedUploadNotifiesAndItsTapUploadsThePartsLeft() throws Exception {
        // With the server down the upload fails: a not-sent notification, a network error dialog
        // and parts kept on storage, with re-upload as the tap action.
        ReportServer.stop();
        choose(0, 0);
        fill("It fails");
        form.get().findViewById(R.id.send_button).performClick();
        assertTrue(Device.run(() -> result() != null, 60000));
        assertEquals("Report not sent", title(result()));
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(Device.partsLeft());
        assertEquals("re-upload", shadowOf(result().contentIntent).getSavedIntent().getAction());

        // Sending that tap intent once the server is back uploads the kept parts and posts the
        // sent result.
        ReportServer.start();
        result().contentIntent.send();
        assertTrue(Device.run(() -> result() != null && title(result()).equals("Report sent"), 30000));
        assertFalse(ReportServer.uploads().isEmpty());
        assertFalse(Device.partsLeft());
    }

    @Test
    public void uploadProgressShowsInItsNotificationButNotForEndUsers() throws Exception {
        // An end-user task shows no progress on notification id 1.
        HttpMultipartPostAsyncTask endUser = new HttpMultipartPostAsyncTask(app, false, true);
        endUser.onProgressUpdate(40);
        assertNull(Device.notification(1));

        // For a manual task, the helper's notification is created first through its private field,
        // and progress 40 then reads "40% completed".
        HttpMultipartPostAsyncTask task = new HttpMultipartPostAsyncTask(app, true, false);
        java.lang.reflect.Field helper = HttpMultipartPostAsyncTask.class.getDeclaredField("mNotificationHelper");
        helper.setAccessible(true);
        ((NotificationHelper) helper.get(task)).createNotification("1", "2");
        task.onProgressUpdate(40);
        assertEquals("40% completed", Device.notification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
