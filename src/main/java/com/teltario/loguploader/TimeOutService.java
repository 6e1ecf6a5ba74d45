package com.teltario.loguploader;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Gives up on a report whose logs are never packed: on "startTimer" it holds the wake lock and
 * waits for com.teltario.packlogs.completed; when the time runs out first, it posts the pack-fail
 * notification, releases the form and takes LogUploaderService out of the foreground.
 */
public class TimeOutService extends Service {
	public static final String TAG = "TimeOutService";
	public static final long TIMEOUT = 5 * 60 * 1000;

	private final Handler mHandler = new Handler();
	private boolean mWaiting = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "startTimer".equals(intent.getAction()) && !mWaiting) {
			Log.d(TAG, "startTimer");
			mWaiting = true;
			AlarmAlertWakeLock.getInstance(this).acquireCpuWakeLock();
			registerReceiver(mPackReceiver, new IntentFilter("com.teltario.packlogs.completed"));
			mHandler.postDelayed(mTimeOut, TIMEOUT);
		}
		return START_NOT_STICKY;
	}

	private final Runnable mTimeOut = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "packing logs timed out");
			new NotificationHelper(TimeOutService.this).createPackFailNotification();
			LogUploaderService.sendFileStatus(TimeOutService.this, LogUploaderService.STATUS_LOG_CREATER_COMPLETE);
			startService(new Intent(TimeOutService.this, LogUploaderService.class).setAction("stop-foreground"));
			stopWaiting();
		}
	};

	private final BroadcastReceiver mPackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "logs packed in time");
			stopWaiting();
		}
	};

	private void stopWaiting() {
		mHandler.removeCallbacks(mTimeOut);
		unregisterReceiver(mPackReceiver);
		AlarmAlertWakeLock.getInstance(this).releaseCpuLock();
		mWaiting = false;
		stopSelf();
	}
}
