/*
 * Asks the user, through a system-alert dialog, whether end-user log feedback is allowed, and
 * broadcasts "com.teltario.enduser.changed" with the feedback type. onCreate builds the dialog and
 * shows it unless "persist.asus.enduser.dialog" is 0. onStartCommand then stores the type in mTYPE
 * and, if no dialog is showing, broadcasts and stops at once. Otherwise the broadcast and stopSelf
 * wait for a dialog button, which first writes the choice to "persist.asus.enduser.enable" and, if
 * the checkbox is ticked, turns the dialog off for later runs.
 */
package com.teltario.loguploader;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.teltario.loguploader.utils.MethodManager;

public class Enduserfeedbacklog extends Service {
	private final String TAG = "Enduserfeedbacklog";

	/**
	 * Handed to bound clients so that getService gives them this service instance directly.
	 */
	private EnduserfeedbacklogBinder mBinder = new EnduserfeedbacklogBinder();
	private Context mContext = null;
	private AlertDialog mDialog = null;
	private MethodManager mMethodmanager;
	/**
	 * Shared between onStartCommand, which fills it, and notifyRILEndUserAction, which sends it;
	 * it becomes null if the starting intent has no type extra.
	 */
	private String mTYPE = "";

	@Override
	public void onCreate() {
		super.onCreate();

		log("onCreate, Enduserfeedbacklog");

		mMethodmanager = MethodManager.getMethodManager();
		mContext = getApplicationContext();

		// Must run before the show check below and before onStartCommand, which calls isShowing on
		// mDialog.
		setupAlertDialog();
		// The default of 1 shows the dialog when the property is unset; only an earlier "don't
		// show again" choice sets it to 0.
		int userdialog = mMethodmanager.getInt("persist.asus.enduser.dialog", 1);
		if (userdialog == 1) {
			mDialog.show();
		} else {
			// With no dialog, the previously stored enable value stays in force and is only logged
			// here.
			int value = mMethodmanager.getInt("persist.asus.enduser.enable", 0);
			Log.d(TAG, "Upload end-user log=" + value);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onCreate runs before this, so the broadcast, from here when no dialog shows or from the
		// dialog buttons clicked later, carries the type stored here.
		// A sticky restart after the process died brings no intent: the type stays as it was.
		if (intent != null)
			mTYPE = intent.getStringExtra(EndUserLogReceiver.KEY_FOR_CATEGORY);
		log("Feedback type is:" + mTYPE);
		// While the dialog is up, nothing is sent here; the button handlers do the broadcast and
		// stop instead.
		if (!mDialog.isShowing()) {
			notifyRILEndUserAction();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	public class EnduserfeedbacklogBinder extends Binder {
		Enduserfeedbacklog getService() {
			return Enduserfeedbacklog.this;
		}
	}

	/**
	 * Read by both button handlers to decide whether to store the "don't show again" choice.
	 */
	private CheckBox mDon_not_Show_Again;

	/**
	 * Builds, but does not show, a non-cancelable dialog whose two buttons differ only in the
	 * enable value they write: "1" to allow, "0" to dismiss.
	 */
	private void setupAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		// dialog_checkbox.xml 是checkbox view
		final View checkboxlayout = LayoutInflater.from(this).inflate(R.layout.dialog_checkbox, null);
		// 取得view中的checkbox控件
		mDon_not_Show_Again = (CheckBox) checkboxlayout.findViewById(R.id.skip);
		// 加入checkbox控件到dialog中並顯示在內容視圖之下
		builder.setView(checkboxlayout);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(getString(R.string.enduser_title));
		builder.setMessage(getString(R.string.enduser_message));

		builder.setPositiveButton(R.string.enduser_allow_feedback, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An unticked box leaves the dialog property untouched, so the dialog appears
				// again on the next start.
				if (mDon_not_Show_Again.isChecked()) {
					mMethodmanager.set("persist.asus.enduser.dialog", "0");
				}
				Log.d(TAG, "Allow to feedback.");
				mMethodmanager.set("persist.asus.enduser.enable", "1");
				notifyRILEndUserAction();
				stopSelf();
			}
		});
		builder.setNegativeButton(R.string.enduser_dismiss, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mDon_not_Show_Again.isChecked()) {
					mMethodmanager.set("persist.asus.enduser.dialog", "0");
				}
				Log.d(TAG, "Cancel clicked.");
				// Dismissing still broadcasts, so listeners hear about a refusal as well as a
				// consent.
				mMethodmanager.set("persist.asus.enduser.enable", "0");
				notifyRILEndUserAction();
				stopSelf();
			}
		});
		// Together with the outside-touch setting below, this makes a button press the only way to
		// close the dialog, so each close writes a choice and broadcasts.
		builder.setCancelable(false);
		mDialog = builder.create();
		mDialog.setCanceledOnTouchOutside(false);
		// A Service has no activity window, so the dialog needs a system-alert window type to be
		// displayed at all.
		mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	}

	/**
	 * Sent through the application context with the stored type, which may be null, under the same
	 * "FEEDBACK_TYPE" key the receiver used.
	 */
	private void notifyRILEndUserAction() {
		Intent notifyRIL = new Intent();
		notifyRIL.setAction("com.teltario.enduser.changed");
		notifyRIL.putExtra(EndUserLogReceiver.KEY_FOR_CATEGORY, mTYPE);
		mContext.sendBroadcast(notifyRIL);
		Log.d(TAG, "notifyRILEndUserAction:sendBroadcast.");
	}

	private void log(String content) {
		Log.d(TAG, content);
	}
}
