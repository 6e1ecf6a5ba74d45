/*
 * Listens for a broadcast and, only when the property "persist.asus.mupload.enable" reads 1 or 2
 * and the action is the combine-key action, does two things. It starts a ScreenshotObserver on the
 * Screenshots folder of external storage, then injects a key-down event with code 807 through
 * InputManager. The observer is kept in an instance field, and the injection result is not checked
 * by the caller.
 */
package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.MethodManager;

public class CombineKeyReceiver extends BroadcastReceiver {
	public static final String TAG = "CombineKeyReceiver";
	
    private ScreenshotObserver mScreenshotFileObserver;
    private FileUtils mFileUtils;
    private static MethodManager mMethodManager = null;
    private static String Screenshotpath;
    private static final String logDirectory = Environment.getExternalStorageDirectory().toString() + "/ASUS/LogUploader";
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "BootReceiver onReceive action: " + action);
        mMethodManager = MethodManager.getMethodManager();
        // The property is read twice with a default of 0, so an unset property fails both tests
        // and the broadcast is only logged; the action check uses the constant first, so a null
        // action simply fails.
        if ((mMethodManager.getInt("persist.asus.mupload.enable",0) == 1 || mMethodManager.getInt("persist.asus.mupload.enable",0) == 2) && "com.teltario.loguploader.action.COMBINE_KEY".equals(action)) {
            // A fresh observer is built on every qualifying broadcast, and the field then points
            // at the newest one.
            mScreenshotFileObserver = new ScreenshotObserver(Environment.getExternalStorageDirectory().getPath() + "/Screenshots", context);
            mScreenshotFileObserver.startWatching();
            // The event is built without a repeat count or timestamps, and only the ACTION_DOWN
            // half is sent; no matching key-up is injected here.
            sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 807));
            Log.d(TAG, TAG + " start activity (disable ScreenshotFileObserver)");
        }
    }
    /**
     * Returns true only when injectInputEvent reports success in async mode; any exception, for
     * example from missing injection permission, is swallowed and yields false.
     */
    private boolean sendKeyEvent(KeyEvent key) {

        try {
            if (InputManager.getInstance().injectInputEvent(key, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC))
                return true;
        } catch (Exception e) {

        }
        return false;

    }
}
