/*
 * Checks the app's update and white-list steps against ReportServer. CheckUpdate.updateVersion
 * asks for the offered version and, when it is 2, posts notification 2, whose tap downloads the
 * package and starts its installer. An error answer or version 1 posts nothing.
 * UpdateWhiteList.UpdateWhiteListFromServer replaces the InfoProvider table with the server's list
 * and returns 1, or returns -1 and leaves the table as it was.
 */
package com.teltario.loguploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.loguploader.utils.UpdateWhiteList;

import host.InfoProvider;
import host.ReportServer;
import host.Services;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateTest extends DeviceTest {
    /**
     * Content URI of the white-list table, answered by InfoProvider once it is registered under
     * this authority.
     */
    private static final Uri WHITE_LIST = Uri.parse("content://com.teltario.uts.info.provider/whitelist");

    @Before
    public void setUp() throws Exception {
        Services.get(LogUploaderService.class);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the package the update test downloads, so no later test starts with it present.
        new File("/data/media/0/LogUploader-2.apk").delete();
    }

    @Test
    public void newerVersionIsNotifiedAndItsTapDownloadsAndInstalls() throws Exception {
        byte[] apk = "new version".getBytes(StandardCharsets.UTF_8);
        ReportServer.setVersion(2, "LogUploader-2.apk", apk);
        new CheckUpdate(app).updateVersion();
        Notification notification = Device.notification(2);
        // The notification's pending intent is read back to check its action and the version code,
        // carried as a string.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("DownNewVersion", tap.getAction());
        assertEquals("2", tap.getStringExtra("NewVersionCode"));

        notification.contentIntent.send();
        // Sending the tap starts the download; Device.run polls until an activity start is seen or
        // its 10000 limit passes.
        assertTrue(Device.run(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer's data must point at a file holding exactly the bytes the server served.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void errorAnswerOrNoNewerVersionOnlyLogs() {
        // With no version set, ReportServer answers Error_code 1.
        new CheckUpdate(app).updateVersion();
        assertNull(Device.notification(2));
        ReportServer.setVersion(1, "LogUploader-1.apk", new byte[] {1});
        new CheckUpdate(app).updateVersion();
        assertNull(Device.notification(2));
    }

    private List<String> whiteList(ContentResolver resolver) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = resolver.query(WHITE_LIST, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(cursor.getString(cursor.getColumnIndex("pkname")));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void whiteListIsReplacedByTheServersAndKeptOnABadAnswer() {
        Robolectric.setupContentProvider(InfoProvider.class, "com.teltario.uts.info.provider");
        ContentResolver resolver = app.getContentResolver();
        ContentValues old = new ContentValues();
        old.put("pkname", "com.example.old");
        resolver.insert(WHITE_LIST, old);
        ReportServer.addWhiteListEntry("com.example.mail");
        ReportServer.addWhiteListEntry("com.example.maps");
        // The server's list replaces the old row rather than adding to it.
        assertEquals(1, UpdateWhiteList.UpdateWhiteListFromServer(resolver));
        assertEquals(List.of("com.example.mail", "com.example.maps"), whiteList(resolver));

        // Three failures each give -1: a null resolver, an error body with no whiteList, and a
        // stopped server; the table keeps the server's two entries throughout.
        assertEquals(-1, UpdateWhiteList.UpdateWhiteListFromServer(null));
        ReportServer.answerWhiteList("{\"error\":1}");
        assertEquals(-1, UpdateWhiteList.UpdateWhiteListFromServer(resolver));
        ReportServer.stop();
        assertEquals(-1, UpdateWhiteList.UpdateWhiteListFromServer(resolver));
        assertEquals(List.of("com.example.mail", "com.example.maps"), whiteList(resolver));
    }
}
