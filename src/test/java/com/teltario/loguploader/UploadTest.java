/*
 * Checks when and where the running LogUploaderService sends log parts, using part files placed
 * under Device.LOG_DIR and the uploads ReportServer records. The tests wait for a part's file to
 * disappear and then inspect what arrived. A part leaves on Wi-Fi, and on mobile data only when
 * the setting is on. End-user logs go to their own path with a date-keyed header, and an oversized
 * end-user part is dropped unsent. The first part of an upload also rewrites the patterns file
 * with newer patterns.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.teltario.loguploader.utils.Packservice;

import host.ReportServer;
import host.Services;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class UploadTest extends DeviceTest {
    private static final String PATTERNS = Device.ASUS + "/filtePatternFile.txt";

    @Before
    public void setUp() throws Exception {
        Services.get(LogUploaderService.class);
    }

    /** A part left from an earlier upload, its fourth name field given. */
    private File pending(String id, int size) throws Exception {
        // Name fields split on '-'; the end-user tests look for an id starting with E in this same
        // fourth field.
        File part = new File(Device.LOG_DIR, "model-version-sku-" + id + "-261216120000-18001.tar.gz.1.1.sec");
        part.getParentFile().mkdirs();
        // The part holds size zero bytes, which lets the end-user test go past the 100 KB limit.
        Files.write(part.toPath(), new byte[size]);
        return part;
    }

    @Test
    public void pendingPartsUploadWhenWifiReturns() throws Exception {
        File part = pending(Device.DEVICE_ID, 1000);
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        // Device.run polls until the part is gone or its 20000 limit passes; the part must then
        // have reached the report path, with no notification 1001 posted.
        assertTrue(Device.run(() -> !part.exists(), 20000));
        assertEquals("/TrialSystemAPIFormPost.aspx", ReportServer.uploads().get(0).path);
        assertNull(Device.notification(1001));

        File next = pending(Device.DEVICE_ID, 1000);
        Device.connect(ConnectivityManager.TYPE_MOBILE, true); // Wi-Fi stays up
        assertTrue(Device.run(() -> !next.exists(), 20000));
        assertEquals(2, ReportServer.uploads().size());
    }

    @Test
    public void mobileDataUploadsOnlyWithItsSetting() throws Exception {
        File part = pending(Device.DEVICE_ID, 1000);
        Device.connect(ConnectivityManager.TYPE_MOBILE, true);
        // A condition that never holds just waits out the 1500 limit, giving a mobile connect
        // without the setting time to upload if it were going to.
        Device.run(() -> false, 1500);
        assertTrue(part.exists());
        assertTrue(ReportServer.uploads().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_pref_3gEnable", true).commit();
        // Turning the setting on and dropping mobile data sends nothing; the part goes only on the
        // next mobile connect.
        Device.connect(ConnectivityManager.TYPE_MOBILE, false);
        assertTrue(part.exists());
        Device.connect(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(Device.run(() -> !part.exists(), 20000));
        assertEquals(1, ReportServer.uploads().size());
    }

    @Test
    public void endUserLogsGoToTheEndUserServerWithTheirKey() throws Exception {
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        Packservice.getPackservice(app).setReason(8002); // as after a modem report
        Packservice.getPackservice(app).createenduserlog();
        assertTrue(Device.run(() -> !ReportServer.uploads().isEmpty() && !Device.partsLeft(), 30000));
        ReportServer.Upload upload = ReportServer.uploads().get(0);
        assertEquals("/UTSEndUserAPI.aspx", upload.path);
        // The fourth '-'-separated field of the sent FileName is an E id.
        assertTrue(new String(upload.fields.get("FileName"), StandardCharsets.UTF_8).split("-")[3].startsWith("E"));
        // Expected asuseu header: the lower-case hex MD5, zero-padded to 32 digits, of the device
        // id's first six characters followed by today's yyyyMMdd date.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((Device.DEVICE_ID.substring(0, 6)
                + new SimpleDateFormat("yyyyMMdd").format(new Date())).getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), upload.headers.get("asuseu"));
        Map<String, String> pack = Device.receivedPack();
        assertTrue(pack.keySet().toString(), pack.keySet().stream().allMatch(name -> name.startsWith("enduserlog/")));
        assertNull(Device.notification(1001));

        // The end-user folder must be gone before the manual upload, whose part then becomes the
        // second upload, sent to the report path.
        assertTrue(Device.run(() -> !new File(Device.LOG_DIR, "enduserlog").exists(), 5000));
        app.startService(new Intent(app, LogUploaderService.class).setAction("manual-action"));
        assertTrue(Device.run(() -> ReportServer.uploads().size() > 1 && !Device.partsLeft(), 30000));
        assertEquals("/TrialSystemAPIFormPost.aspx", ReportServer.uploads().get(1).path);
    }

    @Test
    public void endUserPartOver100KbIsDeletedUnsent() throws Exception {
        // 200 * 1024 = 204800 bytes, over the 100 KB end-user limit, so the part is deleted and
        // the server receives nothing.
        File part = pending("E261216120000", 200 * 1024);
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(Device.run(() -> !part.exists(), 20000));
        assertTrue(ReportServer.uploads().isEmpty());
    }

    @Test
    public void firstPartOfAnUploadFetchesTheNewerPatterns() throws Exception {
        ReportServer.addPattern("FATAL EXCEPTION", "2025-06-01 00:00:00");
        File part = pending(Device.DEVICE_ID, 1000);
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(Device.run(() -> !part.exists(), 20000));
        // After the fetch the file holds the pattern line, then UPDATE_DATE joined to the server's
        // date, whose day is today.
        String[] lines = new String(Files.readAllBytes(Paths.get(PATTERNS)), StandardCharsets.UTF_8).split("\n");
        assertEquals("FATAL EXCEPTION", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("UPDATE_DATE" + new SimpleDateFormat("yyyy-MM-dd").format(new Date())));

        // ReportServer returns only patterns whose date string sorts after the update_date sent;
        // the test expects the later-dated ANR in to lead the rewritten file.
        ReportServer.addPattern("Kernel panic", "2025-07-01 00:00:00");
        ReportServer.addPattern("ANR in", "2099-01-01 00:00:00");
        File next = pending(Device.DEVICE_ID, 1000);
        // Calling onStartCommand with re-upload starts the second upload without a connectivity
        // change.
        Services.get(LogUploaderService.class).onStartCommand(new Intent("re-upload"), 0, 0);
        assertTrue(Device.run(() -> !next.exists(), 20000));
        lines = new String(Files.readAllBytes(Paths.get(PATTERNS)), StandardCharsets.UTF_8).split("\n");
        assertEquals("ANR in", lines[0]);
    }

    @Test
    public void noNewerPatternsLeaveTheFileAsItWas() throws Exception {
        new File(Device.ASUS).mkdirs();
        // The stored date sorts after the offered pattern's, so nothing comes back and the file
        // must stay unchanged byte for byte, while the part still uploads.
        Files.write(Paths.get(PATTERNS), "ANR in\nUPDATE_DATE2026-12-01 00:00:00\n".getBytes(StandardCharsets.UTF_8));
        ReportServer.addPattern("FATAL EXCEPTION", "2025-06-01 00:00:00");
        File part = pending(Device.DEVICE_ID, 1000);
        Device.connect(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(Device.run(() -> !part.exists(), 20000));
        assertEquals("ANR in\nUPDATE_DATE2026-12-01 00:00:00\n",
                new String(Files.readAllBytes(Paths.get(PATTERNS)), StandardCharsets.UTF_8));
        assertFalse(ReportServer.uploads().isEmpty());
    }
}
