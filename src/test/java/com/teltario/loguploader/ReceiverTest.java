/*
 * Drives the app's broadcast receivers and checks what they do. Boot, log-tool package changes and
 * the log-tool state broadcast show or hide the launcher, start or stop the upload service and
 * remove old or unsent parts. The combined-key broadcast watches for a screenshot and opens the
 * app with it, and the end-user request asks for consent in a dialog until told not to. Setting
 * the save-logs property makes the logs get packed. Files are planted in the log folder with
 * chosen ages, so the age-based cleanup can be checked.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.Packservice;

import host.Services;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ReceiverTest extends DeviceTest {
    /**
     * The launcher activity, whose enabled setting the receivers switch.
     */
    private ComponentName launcher;

    @Before
    public void setUp() throws Exception {
        launcher = new ComponentName(app, MyTabActivity.class);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers, and anything they posted, before the test
        // checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int launcherState() {
        return app.getPackageManager().getComponentEnabledSetting(launcher);
    }

    /**
     * Writes a one-byte file under the log folder, making its parents, and moves its modification
     * time back by ageDays so the age limits can be tested.
     */
    private File file(String path, long ageDays) throws Exception {
        File file = new File(Device.LOG_DIR, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays));
        return file;
    }

    @Test
    public void bootShowsTheAppStartsTheServiceAndDropsOldParts() throws Exception {
        // Parts 14 and 13 days old fall on either side of the cleanup age, so only the 14-day part
        // must go, and the debug log must survive even at 30 days.
        File old = file("a.tar.gz.1.1.sec", 14);
        File recent = file("b.tar.gz.1.1.sec", 13);
        File oldLog = file("BugReporter_Debug_Log.txt", 30);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, launcherState());
        assertEquals(LogUploaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(old.exists());
        assertTrue(recent.exists() && oldLog.exists());

        // With uploads disabled, the same boot hides the launcher and starts no service.
        SystemProperties.set("persist.asus.mupload.enable", "0");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logToolPackagesShowOrHideTheApp() {
        // Each row holds an action, a package, and the enable property and launcher state expected
        // after it. Only the two log-tool packages change anything: removing an unrelated package
        // keeps the 1 from the row before, and adding one keeps 0.
        String[][] cases = {{Intent.ACTION_PACKAGE_REMOVED, "com.teltario.logtool", "0"},
            {Intent.ACTION_PACKAGE_ADDED, "com.teltario.fdclogtool", "1"},
            {Intent.ACTION_PACKAGE_REMOVED, "com.example.other", "1"},
            {Intent.ACTION_PACKAGE_REMOVED, "com.teltario.fdclogtool", "0"},
            {Intent.ACTION_PACKAGE_ADDED, "com.example.other", "0"},
            {Intent.ACTION_PACKAGE_ADDED, "com.teltario.logtool", "1"}};
        for (String[] change : cases) {
            // Robolectric registers manifest receivers by action alone, so a broadcast with package
            // data misses them: deliver it to the registered receiver as Android does.
            Intent intent = new Intent(change[0], Uri.parse("package:" + change[1]));
            shadowOf(app).getReceiversForIntent(new Intent(change[0])).get(0).onReceive(app, intent);
            // The package name is the assert message, so a failing row can be identified.
            assertEquals(change[1], change[2], SystemProperties.get("persist.asus.mupload.enable"));
            assertEquals(change[1], change[2].equals("1") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        }
    }

    @Test
    public void logToolStateDecidesLauncherServiceAndUploadSetting() throws Exception {
        Intent state = new Intent("com.teltario.loguploader.action.LOGTOOL_INSTALLED");
        SystemProperties.set("persist.asus.csc.3gupload", "1");
        // Mode 1 shows the launcher, and 2 and 3 hide it; all three start the service, and with
        // the 3G-upload property at 1 the mobile-upload preference ends up on.
        String[][] cases = {{"1", "shown"}, {"2", "hidden"}, {"3", "hidden"}};
        for (String[] mode : cases) {
            SystemProperties.set("persist.asus.mupload.enable", mode[0]);
            broadcast(state);
            assertEquals(mode[0], mode[1].equals("shown") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
            assertEquals(LogUploaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("setting_pref_3gEnable", false));

        // A part, the debug log and a folder of logs are planted to see what each disable mode
        // removes.
        File part = file("a.tar.gz.1.1.sec", 0);
        File log = file("BugReporter_Debug_Log.txt", 0);
        File full = file("logs/logcat.txt", 0).getParentFile();
        SystemProperties.set("persist.asus.mupload.enable", "0");
        broadcast(state);
        // Mode 0 alone hides the app but keeps unsent parts.
        assertTrue(part.exists());
        // With the delete-unloaded-logs property also set, the service is stopped and parts and
        // log folders are removed, while the debug log stays.
        SystemProperties.set("persist.asus.csc.deleteunloadlog", "1");
        broadcast(state);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, launcherState());
        assertEquals(LogUploaderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(part.exists() || full.exists());
        assertTrue(log.exists());
    }

    @Test
    public void combinedKeyCopiesTheNewestScreenshotAndOpensTheApp() throws Exception {
        Intent key = new Intent("com.teltario.loguploader.action.COMBINE_KEY");
        SystemProperties.set("persist.asus.mupload.enable", "0");
        broadcast(key);
        // With uploads disabled, the combined key leaves no screenshot observer, which is read
        // through the receiver's private field.
        assertNull(observer(key));

        SystemProperties.set("persist.asus.mupload.enable", "2");
        // Once uploads are enabled the key leaves an observer; two screenshots a minute apart are
        // written, and a close-write event for the newer one is fired by hand.
        broadcast(key);
        File shots = new File("/data/media/0/Screenshots");
        shots.mkdirs();
        File older = new File(shots, "older.png");
        Files.write(older.toPath(), new byte[] {1});
        older.setLastModified(System.currentTimeMillis() - 60000);
        File newest = new File(shots, "newest.png");
        Files.write(newest.toPath(), new byte[] {2});
        observer(key).onEvent(FileObserver.CLOSE_WRITE, "newest.png");

        // The app opens on the tab activity, with the screenshot's absolute path in "filePath".
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MyTabActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), opened.getStringExtra("filePath"));
        File copy = new File(Device.LOG_DIR, "Screenshots/newest.png");
        // The copy is awaited for up to 5 s, since it may finish after onEvent returns; only the
        // newest screenshot is copied.
        assertTrue(Device.run(copy::exists, 5000));
        assertFalse(new File(Device.LOG_DIR, "Screenshots/older.png").exists());
        // This Screenshots folder is outside the folder tearDown wipes, so it is removed here.
        new FileUtils().del(shots.getPath());
    }

    /**
     * Receivers are looked up by the broadcast's action, and the first one's private observer is
     * read by reflection; null means no observer was set.
     */
    private FileObserver observer(Intent key) throws Exception {
        List<android.content.BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(key);
        Field field = CombineKeyReceiver.class.getDeclaredField("mScreenshotFileObserver");
        field.setAccessible(true);
        return (FileObserver) field.get(receivers.get(0));
    }

    /**
     * Counts the end-user change broadcasts sent so far whose FEEDBACK_TYPE equals type.
     */
    private int changes(String type) {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.teltario.enduser.changed".equals(intent.getAction())
                        && type.equals(intent.getStringExtra("FEEDBACK_TYPE"))).count();
    }

    @Test
    public void endUserRequestAsksConsentUntilToldNotTo() {
        Intent ask = new Intent("com.teltario.loguploader.action.ENDUSER_LOG").putExtra("FEEDBACK_TYPE", "modem");
        broadcast(ask);
        // Without USER_FEEDBACK the request starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        ask.putExtra("USER_FEEDBACK", true);
        broadcast(ask);
        // With USER_FEEDBACK the delivered service shows a consent dialog; declining writes 0 to
        // the enable property and sends one change broadcast for modem.
        Services.deliver();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", SystemProperties.get("persist.asus.enduser.enable"));
        assertEquals(1, changes("modem"));

        // The skip box was left unchecked, so the next request asks again with a new dialog;
        // accepting with skip checked writes enable 1, dialog 0 and a second modem change.
        broadcast(ask);
        Services.deliver();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        ((CheckBox) again.findViewById(R.id.skip)).setChecked(true);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SystemProperties.get("persist.asus.enduser.enable"));
        assertEquals("0", SystemProperties.get("persist.asus.enduser.dialog"));
        assertEquals(2, changes("modem"));

        // Once skipped, a battery request goes straight through: the service, started by hand,
        // stops itself without a new dialog, exactly one more change broadcast goes out, for
        // battery, and enable stays 1.
        int before = (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.teltario.enduser.changed".equals(intent.getAction())).count();
        broadcast(ask.putExtra("FEEDBACK_TYPE", "battery"));
        Intent started = shadowOf(app).getNextStartedService();
        Enduserfeedbacklog service = Robolectric.buildService(Enduserfeedbacklog.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
        assertEquals(1, changes("battery"));
        assertEquals(before + 1, shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "com.teltario.enduser.changed".equals(intent.getAction())).count());
        assertEquals("1", SystemProperties.get("persist.asus.enduser.enable"));

        SystemProperties.set("persist.asus.enduser.dialog", "1"); // restarted with no intent while asking
        // The service must cope with the null intent and show the consent dialog again.
        Robolectric.buildService(Enduserfeedbacklog.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void logsArePackedAndRemovedEvenOnAFreshStart() throws Exception {
        File part = file("a.tar.gz.1.1.sec", 0);
        // folder is logs/, two levels above the planted file, and must be gone once packing is
        // done.
        File folder = file("logs/deep/logcat.txt", 0).getParentFile().getParentFile();
        new Packservice().setReason(8002); // a modem reason, and the log tool saves no modem/ nor TCPdump/
        // Setting save-logs starts packing here even though the Packservice singletons were reset;
        // the test waits up to 15 s for the folder to vanish and for the pack-completed broadcast.
        SystemProperties.set("persist.asus.savelogs", "1");
        assertTrue(Device.run(() -> !folder.exists() && shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.teltario.packlogs.completed".equals(intent.getAction())), 15000));
        // Afterwards the property is back at 0, exactly one first part (.tar.gz.1.1) exists with
        // the device id as its fourth dash-separated field, the older .sec part is untouched, and
        // no folder is left in the log folder.
        assertEquals("0", SystemProperties.get("persist.asus.savelogs"));
        String[] packed = new File(Device.LOG_DIR).list((dir, name) -> name.endsWith(".tar.gz.1.1"));
        assertEquals(1, packed.length);
        assertEquals(Device.DEVICE_ID, packed[0].split("-")[3]);
        assertTrue(part.exists());
        assertEquals(0, new File(Device.LOG_DIR).listFiles(File::isDirectory).length);
    }
}
