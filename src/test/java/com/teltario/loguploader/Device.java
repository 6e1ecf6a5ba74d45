/*
 * Puts the Robolectric device into a known state before each test. It wipes the storage folder,
 * grants the phone-state permission with a fixed device id, sets the upload-enable property to 1,
 * resets static singletons by reflection, resets the form status, and resets or starts the host's
 * log tool, report server and HTTP hook. Helpers then announce connectivity changes, pump the main
 * looper and the started services until a condition holds, read posted notifications, and decrypt
 * and unpack what the server received.
 */
package com.teltario.loguploader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.teltario.loguploader.utils.ConnectionUtils;
import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.Packservice;

import host.AndroidHttp;
import host.LogTool;
import host.ReportServer;
import host.Services;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The device as the tests find it: storage, phone, properties, the stand-ins and a fresh state. */
final class Device {
    /**
     * The folder the app reaches through external storage in these tests; tearDown deletes
     * everything under it.
     */
    static final String ASUS = "/data/media/0/ASUS";
    static final String LOG_DIR = ASUS + "/LogUploader";
    /**
     * Returned by the telephony shadow; ReceiverTest expects it as the fourth dash-separated field
     * of the pack name.
     */
    static final String DEVICE_ID = "356938035643809";

    private Device() {
    }

    static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Leftovers are wiped first, so a test that failed before its teardown cannot leak files
        // into the next one.
        tearDown();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
        SystemProperties.set("persist.asus.mupload.enable", "1");
        // Static fields keep their values between tests in one JVM, so each singleton is nulled,
        // letting its next getter build fresh state with this test's application.
        clear(ConnectionUtils.class, "mConnectionManager");
        clear(Packservice.class, "mPackservice");
        clear(Packservice.class, "mFileUtils");
        clear(Packservice.class, "mReason");
        clear(Packservice.class, "mContext");
        clear(Packservice.class, "mMethodManager");
        clear(AlarmAlertWakeLock.class, "instance");
        // Reset to 1, a value that is neither the processing status (2) nor the complete status
        // (3).
        MainActivity.PROCESSSTATUS = 1;
        LogTool.reset();
        ReportServer.start();
        AndroidHttp.install();
        return app;
    }

    static void tearDown() throws Exception {
        new FileUtils().del(ASUS);
    }

    static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Only static fields work here, since set gets a null target; a primitive int field cannot
        // hold null, so it gets 0 instead.
        field.set(null, field.getType() == int.class ? (Object) 0 : null);
    }

    /** A Wi-Fi or mobile connection comes up or goes, as the connectivity service announces it. */
    static void connect(int type, boolean up) {
        // type is a ConnectivityManager type such as TYPE_WIFI; up picks the connected or
        // disconnected detailed state and state together.
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The condition is never true, so this pumps for a fixed 300 ms and gives the receivers
        // and started services time to react.
        run(() -> false, 300);
    }

    /** Runs the main looper, the started services and the log tool until done or ms pass; returns done. */
    static boolean run(BooleanSupplier done, long ms) {
        // Each round polls the log tool, delivers pending service starts, drains the main looper
        // and sleeps 50 ms, so a 60000 ms limit allows at most about 1200 rounds.
        long end = System.currentTimeMillis() + ms;
        try {
            while (!done.getAsBoolean()) {
                // The deadline is checked only after done, so a condition that turns true during
                // the last round still returns true.
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                LogTool.poll(RuntimeEnvironment.getApplication());
                Services.deliver();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            return true;
        } catch (java.io.IOException | InterruptedException e) {
            // Checked exceptions become an AssertionError, so the test fails and callers need no
            // throws clause.
            throw new AssertionError(e);
        }
    }

    static Notification notification(int id) {
        // Null when no notification with that id is posted, which callers use as "not yet".
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** Whether encrypted parts wait in ASUS/LogUploader. */
    static boolean partsLeft() {
        String[] names = new File(LOG_DIR).list();
        // A missing folder lists as null and counts as no parts; only names ending in .sec count,
        // so packs and logs that are not encrypted are ignored.
        return names != null && Arrays.stream(names).anyMatch(name -> name.endsWith(".sec"));
    }

    /** The files of the pack that the server received, by path, decrypted and unpacked. */
    static Map<String, String> receivedPack() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Each upload's file1 field goes through its own cipher and doFinal, so each part carries
        // its own padding; the plaintexts are joined in upload order into one gzip stream.
        for (ReportServer.Upload upload : ReportServer.uploads()) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("12345678123456781234567812345678".getBytes(), "AES"),
                    new IvParameterSpec("4321432143214321".getBytes()));
            gzip.write(cipher.doFinal(upload.fields.get("file1")));
        }
        Map<String, String> files = new HashMap<>();
        TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray())));
        // readAllBytes stops at the end of the current tar entry; each body is read as UTF-8 text
        // and keyed by its path inside the archive.
        for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
            files.put(entry.getName(), new String(tar.readAllBytes(), StandardCharsets.UTF_8));
        }
        return files;
    }
}
