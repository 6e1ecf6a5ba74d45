package host;

import java.net.URL;

/**
 * Part of the Android host: on a device, java.net.URL opens http connections through Android's
 * own HTTP stack, which Robolectric's android-all holds, not through the JVM's.
 */
public final class AndroidHttp {
    private static boolean installed = false;

    private AndroidHttp() {
    }

    public static synchronized void install() {
        if (!installed) {
            installed = true;
            try {
                URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
            } catch (Error alreadySet) {
                // an earlier sandbox set it: connections go through Android's stack already
            }
        }
    }
}
