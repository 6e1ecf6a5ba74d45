/*
 * On each broadcast this reads a system property that decides whether the MyTabActivity launcher
 * entry is hidden or shown. When it is shown and the broadcast is boot completion, it starts
 * LogUploaderService and deletes ".sec" files in the log directory that are 14 or more days old.
 */
package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.teltario.loguploader.utils.MethodManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BootReceiver extends BroadcastReceiver {

	public static final String TAG = "LogUploaderService";
	private static final String logDirectory = Environment.getExternalStorageDirectory().toString()+"/ASUS/"+"LogUploader";
	private MethodManager mMethodManager = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		Log.d(TAG, "BootReceiver onReceive action: " + action);
		PackageManager pkg = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, MyTabActivity.class);
		mMethodManager = MethodManager.getMethodManager();
		// 0 is the fallback passed for this property, and 0 hides the icon and skips all boot
		// work.
		int mUpload = mMethodManager.getInt("persist.asus.mupload.enable", 0);
		Log.d(TAG, "persist.asus.mupload.enable = " + mUpload);
		if(mUpload == 0){
			Log.d(TAG, "not triggered by Log Tool, return");
			// DONT_KILL_APP changes the component state without stopping the running process.
			pkg.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
			Log.d(TAG, "Hide Bug reporter icon!");
		}
		else{
			pkg.setComponentEnabledSetting(componentName,
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			Log.d(TAG, "Show Bug Reporter icon!");
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {	
				Log.d(TAG, "Start up AsusUserTrailService by invoking startService");	 
				Intent inntent  = new Intent(context, LogUploaderService.class);
				context.startService(inntent);
				
				File[] files =  new File(logDirectory).listFiles();
				// listFiles returns null when the directory is missing or unreadable, and then
				// nothing is deleted.
				if ( files != null ) {
					for (File f : files) {
						String fileName = f.getName();
						long fileTime = f.lastModified();
						
						// Both times are cut to the hour before subtracting, and integer division
						// floors the result to whole days. Example: a file modified 15 days and 1
						// hour earlier gives 15 and is deleted, while one 13 days and 23 hours old
						// gives 13 and is kept.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH");
						Calendar fileCal = Calendar.getInstance();
						fileCal.setTimeInMillis(fileTime);
						
						Date d = new Date();
						Calendar cal = Calendar.getInstance();
						cal.setTime(d);
						
						String fileDate = sdf.format(fileCal.getTime());
						String formatDate = sdf.format(cal.getTime());
							
						int day=0;						
						try {
							
							long c = sdf.parse(formatDate).getTime();
							long f1 = sdf.parse(fileDate).getTime();
							
							
							day = (int)((c-f1)/(1000*60*60*24));													
																									
						} catch (ParseException e) {
							// On a parse failure day stays 0, so the file is kept.
							e.printStackTrace();
						}	
						
						// remove stale .sec files older than two weeks
						if(fileName.endsWith(".sec") && day >= 14){																								
		
							f.delete();
							
						}											
					}
				}				
					
			}
		}
	} 
}
