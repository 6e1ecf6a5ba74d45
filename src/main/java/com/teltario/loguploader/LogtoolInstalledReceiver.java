/*
 * Reacts to any broadcast it receives (the action is only logged) by reading the integer property
 * "persist.asus.mupload.enable" through MethodManager.getInt, defaulting to 0, and acting on the
 * value. The value sets whether the MyTabActivity launcher component is enabled and whether
 * LogUploaderService is started or stopped. Value 0 can also clear the log folder. Value 3 also
 * copies another property into a default shared preference. Any value outside 0 to 3 matches no
 * branch and changes nothing.
 */
package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.MethodManager;

import java.io.File;

public class LogtoolInstalledReceiver extends BroadcastReceiver {
	public static final String TAG = "LogtoolInstallReceiver";
	/**
	 * Reassigned from MethodManager.getMethodManager() on every onReceive, so nothing from an
	 * earlier broadcast is reused.
	 */
	private MethodManager mMethodManager = null;
	/**
	 * Built once, when the class loads, from the external storage root.
	 */
	private static final String logDirectory = Environment.getExternalStorageDirectory()
		    .toString() + "/ASUS/LogUploader";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "LogtoolInstalledReceiver onReceive action: " + action);

        PackageManager pkg = context.getPackageManager();
        ComponentName componentToExport = new ComponentName(context,MyTabActivity.class);

		mMethodManager = MethodManager.getMethodManager();
		// Every branch below keys off this value. A missing property reads as 0, which hides the
		// icon and stops the service.
		int mUpload = mMethodManager.getInt("persist.asus.mupload.enable",0);
        Log.d(TAG, "persist.asus.mupload.enable = " + mUpload);

        Intent inntent = new Intent(context, LogUploaderService.class);

        if (mUpload == 0){
        	// DONT_KILL_APP keeps the running process alive while the launcher entry is switched
        	// off.
        	pkg.setComponentEnabledSetting(componentToExport,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.d(TAG,"Hide Bug reporter icon!");
            // The same explicit service intent is used to stop the service here and to start it in
            // the other branches.
            context.stopService(inntent);
              // delete all logs except the debug log
            if (mMethodManager.getInt("persist.asus.csc.deleteunloadlog", 0) == 1) {
                // Runs only when the extra property equals exactly 1.
                File dir = new File(logDirectory);
                File[] files = dir.listFiles();
                // listFiles() returns null when the folder is missing or unreadable; that case is
                // skipped and nothing is deleted.
                if (files != null) {
                    for (File file : files) {
						// Every entry except the debug log is deleted, folders with all they hold.
						if(!"BugReporter_Debug_Log.txt".equals(file.getName())){
							try {
								new FileUtils().del(file.getPath());
							} catch (InterruptedException e) {
								// A failed delete is logged and the loop moves on to the next
								// entry.
								Log.d(TAG, "Delete failed: " + file.getPath());
							}
						}
                    }
                }
            }
        }
        else if(mUpload == 1){
        	// Only value 1 makes the launcher entry visible.
        	pkg.setComponentEnabledSetting(componentToExport,PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            Log.d(TAG,"Show Bug Reporter icon!");
            Log.d(TAG,"Start up AsusUserTrailService by invoking startService");
            context.startService(inntent);
        }
        else if(mUpload == 2){
        	// Values 2 and 3 both keep uploading running with the icon hidden.
        	pkg.setComponentEnabledSetting(componentToExport,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.d(TAG,"Hide Bug reporter icon!");
            Log.d(TAG,"Start up AsusUserTrailService by invoking startService");
            context.startService(inntent);
        }
        // 3g (3)
        else if(mUpload == 3){
        	pkg.setComponentEnabledSetting(componentToExport,PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            Log.d(TAG,"Hide Bug reporter icon!");
            Log.d(TAG,"Start up AsusUserTrailService by invoking startService");
            context.startService(inntent);

            SharedPreferences sp = PreferenceManager
            			.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();
	    	// The preference becomes true only when "persist.asus.csc.3gupload" is exactly 1. A
	    	// missing property (0) or any other value stores false.
	    	if (mMethodManager.getInt("persist.asus.csc.3gupload",0) ==1){
                editor.putBoolean("setting_pref_3gEnable", true);
	    	}else{
                editor.putBoolean("setting_pref_3gEnable", false);
	    	}
            // commit() writes synchronously before onReceive returns.
            editor.commit();
        }
	}

}
