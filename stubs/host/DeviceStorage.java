package host;

import android.os.Environment;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Part of the Android host: the device's storage layout. External storage is /data/media/0, with
 * /sdcard linked to it, and is mounted before the app's classes load (some keep its path in
 * static fields). Robolectric calls this before it creates each test's application.
 */
public class DeviceStorage implements TestEnvironmentLifecyclePlugin {
    public static final Path EXTERNAL = Paths.get("/data/media/0");

    @Override
    public void onSetupApplicationState() {
        try {
            Files.createDirectories(EXTERNAL);
            if (!Files.exists(Paths.get("/sdcard"), LinkOption.NOFOLLOW_LINKS)) {
                Files.createSymbolicLink(Paths.get("/sdcard"), EXTERNAL);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot lay out the device's storage", e);
        }
        ShadowEnvironment.setExternalStorageDirectory(EXTERNAL);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }
}
