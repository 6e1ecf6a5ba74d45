/*
 * Takes a log report through its stages: a "manual-action" start writes report.txt, copies the
 * chosen pictures into the LogUploader folder and asks Packservice to pack the logs. When the
 * pack-completed broadcast arrives, the receiver registered in onCreate encrypts the folder, tells
 * the form it may close and starts an upload task. The other start actions leave foreground mode,
 * retry an upload from the failure notification, upload pending parts when Wi-Fi or permitted
 * mobile data is up, or download a package and open the installer. The form learns the progress
 * through the static MainActivity.PROCESSSTATUS and a "file-status" broadcast.
 */
package com.teltario.loguploader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teltario.loguploader.utils.ConnectionUtils;
import com.teltario.loguploader.utils.EncryptUtils;
import com.teltario.loguploader.utils.FileUtils;
import com.teltario.loguploader.utils.MethodManager;
import com.teltario.loguploader.utils.Packservice;

import org.apache.commons.compress.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Runs a report: writes it beside the pictures, has Packservice collect and pack the logs, then
 * encrypts the parts and uploads them. It also uploads what is pending when the network returns,
 * retries from the failure notification and downloads a new version.
 */
public class LogUploaderService extends Service {
	public static final String TAG = "LogUploaderService";
	/**
	 * 2 means the logs are being made and 3 that the form may close; TimeOutService also sends 3
	 * when packing runs out of time.
	 */
	public static int STATUS_LOG_CREATER_PROCESSING = 2;
	public static int STATUS_LOG_CREATER_COMPLETE = 3;
	/**
	 * The foreground processing notification uses this id, and stopForeground(true) on
	 * "stop-foreground" removes it.
	 */
	private static final int NOTIFICATION_ID = 3;

	/**
	 * Returned from onBind, so clients in this process can reach this instance through getService.
	 */
	private final IBinder mBinder = new LogUploaderServiceBinder();
	private NotificationHelper mNotificationHelper;
	private HistoryFile mHistoryFile;
	/**
	 * Set in onCreate and used as the root for everything the service writes: report/, pictures/
	 * and Screenshots/ live under it, and encryptLog and the upload task both work on the whole
	 * folder.
	 */
	private String mLogDir;

	public class LogUploaderServiceBinder extends Binder {
		LogUploaderService getService() {
			return LogUploaderService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mLogDir = Environment.getExternalStorageDirectory().toString() + "/ASUS/LogUploader";
		mNotificationHelper = new NotificationHelper(this);
		mHistoryFile = new HistoryFile(this);
		// Creates the shared connection and pack instances with this context up front;
		// onStartCommand later reads the connection one through the no-argument getter.
		ConnectionUtils.getConnectionManager(this);
		Packservice.getPackservice(this);
		// Stays registered for the service's whole lifetime and is removed in onDestroy; every
		// report is finished by this receiver.
		registerReceiver(mPackReceiver, new IntentFilter("com.teltario.packlogs.completed"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mPackReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart may deliver a null intent; the action is then null, no branch matches,
		// and the restart only keeps the service alive.
		String action = intent == null ? null : intent.getAction();
		Log.d(TAG, "onStartCommand: " + action);
		if ("manual-action".equals(action)) {
			startReport(intent);
		} else if ("stop-foreground".equals(action)) {
			stopForeground(true);
		} else if ("re-upload".equals(action)) {
			mNotificationHelper.cancelResultNotification();
			// A tap on the failure notification arrives here: the old result notification is
			// cancelled and the retry runs as a manual upload, not an end-user one.
			upload(true, false);
		} else if ("Connectivity-changed".equals(action)) {
			ConnectionUtils connection = ConnectionUtils.getConnectionManager();
			// Mobile data counts only when a data call is up and the user has turned on the 3G
			// upload preference, which defaults to off; for example, with Wi-Fi down, data up and
			// the preference false, nothing is uploaded.
			boolean mobile = connection.getDataCallState() && PreferenceManager
					.getDefaultSharedPreferences(this).getBoolean("setting_pref_3gEnable", false);
			if (connection.getWifiState() || mobile) {
				upload(false, false);
			}
		} else if ("DownNewVersion".equals(action)) {
			// The "link" extra is used twice: as the download URL and, through its last path
			// segment, as the local file name.
			new DownloadTask().execute(intent.getStringExtra("link"));
		}
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the pack receiver again in onCreate.
		return START_STICKY;
	}

	private void startReport(Intent intent) {
		// Defaults to 999 when the form sent no reason; the value goes into report.txt and to
		// Packservice.
		int reason = intent.getIntExtra("reason", 999);
		// The status goes out before foreground starts, so the form shows its progress dialog
		// while the steps below run on the main thread.
		sendFileStatus(this, STATUS_LOG_CREATER_PROCESSING);
		startForeground(NOTIFICATION_ID, mNotificationHelper.processingNotification());
		FileUtils fileUtils = new FileUtils();
		fileUtils.mkdir(mLogDir + "/report");
		try {
			// The file is overwritten, not appended, so it holds only this report: the reason,
			// modem_crash (default 0), the description and the reporter, with missing strings
			// written as null.
			FileWriter writer = new FileWriter(mLogDir + "/report/report.txt");
			writer.write("reason: " + reason + "\nmodem_crash: " + intent.getIntExtra("modem_crash", 0)
					+ "\ndescription: " + intent.getStringExtra("description")
					+ "\nreporter: " + intent.getStringExtra("reporter") + "\n");
			writer.close();
		} catch (IOException e) {
			mHistoryFile.writeDebugLog("write report failed: " + e.getMessage());
		}
		String pictures = intent.getStringExtra("extraPics");
		int number = 0;
		// "extraPics" holds picture URIs joined by '*'; empty pieces, such as the one after a
		// trailing '*', are skipped, and a null extra gives no pictures.
		for (String uri : pictures == null ? new String[0] : pictures.split("\\*")) {
			if (uri.isEmpty()) {
				continue;
			}
			fileUtils.mkdir(mLogDir + "/pictures");
			// The number counts only non-empty URIs and is raised before the copy, so a picture
			// that cannot be opened leaves a gap: with "a*b" where a fails, only picture2.jpg is
			// written.
			number++;
			try {
				InputStream in = getContentResolver().openInputStream(Uri.parse(uri));
				FileOutputStream out = new FileOutputStream(mLogDir + "/pictures/picture" + number + ".jpg");
				IOUtils.copy(in, out);
				in.close();
				out.close();
			} catch (IOException e) {
				mHistoryFile.writeDebugLog("copy picture " + uri + " failed: " + e.getMessage());
			}
		}
		// When the pic property is 0, the Screenshots folder is deleted before packing; the
		// default of 1 keeps it.
		if (MethodManager.getMethodManager().getInt("persist.asus.loguploader.pic", 1) == 0) {
			try {
				fileUtils.del(mLogDir + "/Screenshots");
			} catch (InterruptedException e) {
				Log.d(TAG, "remove screenshots interrupted");
			}
		}
		// The reason must be set before createpackdir; the finished pack is announced by the
		// pack-completed broadcast that mPackReceiver handles.
		Packservice packservice = Packservice.getPackservice(this);
		packservice.setReason(reason);
		packservice.createpackdir();
	}

	private void upload(boolean manual, boolean enduser) {
		// manual is true for form reports and retries and false for the connectivity upload of
		// pending parts.
		new HttpMultipartPostAsyncTask(this, manual, enduser).execute(mLogDir);
	}

	/**
	 * Tells the report form whether the logs are being made (it shows its progress dialog) or
	 * done (it closes).
	 */
	static void sendFileStatus(Context context, int status) {
		// The status is stored as well as broadcast, so a form created later can read it without
		// having received the broadcast.
		MainActivity.PROCESSSTATUS = status;
		Intent intent = new Intent("file-status");
		intent.putExtra("status", status);
		context.sendBroadcast(intent);
	}

	private final BroadcastReceiver mPackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Encryption runs inside onReceive on the main thread, before the form is released and
			// before the upload starts; the enduser extra, default false, is passed on to the
			// upload.
			new EncryptUtils().encryptLog(mLogDir);
			sendFileStatus(LogUploaderService.this, STATUS_LOG_CREATER_COMPLETE);
			upload(true, intent.getBooleanExtra("enduser", false));
		}
	};

	/**
	 * Downloads the new version off the main thread, then opens the package installer on it.
	 */
	private class DownloadTask extends AsyncTask<String, Void, File> {
		@Override
		protected File doInBackground(String... link) {
			try {
				// Saved at the root of external storage under the URL's last path segment,
				// replacing any file with that name.
				File apk = new File(Environment.getExternalStorageDirectory(), Uri.parse(link[0]).getLastPathSegment());
				InputStream in = new URL(link[0]).openStream();
				FileOutputStream out = new FileOutputStream(apk);
				IOUtils.copy(in, out);
				in.close();
				out.close();
				return apk;
			} catch (IOException e) {
				mHistoryFile.writeDebugLog("download new version failed: " + e.getMessage());
				// Null tells onPostExecute to skip the installer.
				return null;
			}
		}

		@Override
		protected void onPostExecute(File apk) {
			if (apk != null) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
				// NEW_TASK is needed because the activity is started from a service context.
				install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(install);
			}
		}
	}
}
