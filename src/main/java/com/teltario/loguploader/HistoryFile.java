/*
 * Appends one time-stamped line per call to the debug log file in the LogUploader folder on
 * external storage, making the folder first if needed; an I/O failure is only reported to logcat
 * and is never thrown to the caller.
 */
package com.teltario.loguploader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to ASUS/LogUploader/BugReporter_Debug_Log.txt on external storage,
 * the file that LogActivity shows.
 */
public class HistoryFile {
	public static final String TAG = "HistoryFile";
	private Context mContext;

	public HistoryFile(Context context) {
		mContext = context;
	}

	/**
	 * Synchronized on this instance so that lines from concurrent callers do not interleave; the
	 * file is reopened in append mode on each call, and each line is the local time as
	 * year-month-day hours:minutes:seconds, a space and the message.
	 */
	public synchronized void writeDebugLog(String message) {
		File dir = new File(Environment.getExternalStorageDirectory().toString() + "/ASUS/LogUploader");
		dir.mkdirs();
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		try {
			FileWriter writer = new FileWriter(new File(dir, "BugReporter_Debug_Log.txt"), true);
			writer.write(time + " " + message + "\n");
			writer.close();
		} catch (IOException e) {
			Log.d(TAG, "writeDebugLog failed: " + e.getMessage());
		}
	}
}
