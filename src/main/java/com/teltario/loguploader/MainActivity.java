/*
 * Collects a problem report and starts LogUploaderService with a "manual-action" intent. The
 * report holds a reason code from the Category activity, subject and description text, a reporter
 * name, a modem-crash flag and the picture URI string saved by AddPicturesActivity;
 * TimeOutService's timer is started next. Two broadcast receivers, on "uploader-status" and
 * "file-status", drive the send button's label and clickability. They also show a non-cancelable
 * progress dialog while logs are created and close the activity once creation completes. The
 * activity binds to LogUploaderService, keeps the reporter name in preferences across launches,
 * and maps reason and category codes to display strings.
 */
package com.teltario.loguploader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class MainActivity extends Activity {
	
	private EditText reason_subject;
	private EditText reason_desc;
	private EditText reporter;
	private Button   send_button;
	private Button   cancel_button;
	private Button   mReasonPicker;
	private Context  context;
	/**
	 * 999 means no reason is chosen. While it holds, the send handler refuses to proceed, and
	 * onActivityResult resets to it.
	 */
	private int mReason = 999;
	private String mDescription = "";
	private String mReporter = "";
	/**
	 * These flags guard the register and unregister helpers, because onCreate and onResume both
	 * register and onDestroy unregisters.
	 */
	private boolean mIsLogUploaderReceiver = false;
	private boolean mIsLogCreaterrReceiver = false;
	private boolean mButtonSend = true;
	/**
	 * Set on each send press. The network-error broadcast shows its dialog only while this is true
	 * and then clears it, so one alert follows one press.
	 */
	private boolean mManual = false;
	private ProgressDialog mProgressDialog;
	/**
	 * Restored from the "reason" key. While it is 0, the send handler requires a non-blank
	 * description. clearData resets it to 0.
	 */
	private int mReasonItemNumber  = 0;
	/**
	 * Static, so the value is shared by all instances. CheckModemCrash sets it just before each
	 * send.
	 */
	private static int mModem_Crash = 0;

	// Bound LogUploaderService instance
    LogUploaderService mService; 
	
    /**
     * Read by updateButton on resume. Only the service's processing and complete values change the
     * button.
     */
    public static int PROCESSSTATUS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("LogUploader", "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);	

        if (savedInstanceState != null){
        	mReasonItemNumber = savedInstanceState.getInt("reason");
        }

		context = this;

		send_button = (Button)findViewById(R.id.send_button);
		send_button.setOnClickListener(send_button_listener);

		cancel_button = (Button)findViewById(R.id.cancel_button);
		cancel_button.setOnClickListener(cancel_button_listener);

		reason_subject = (EditText)findViewById(R.id.reason_title_second_edittext);
		reason_desc = (EditText)findViewById(R.id.other_field);
		reporter = (EditText)findViewById(R.id.edit_reporter);

		mReasonPicker = (Button) findViewById(R.id.reasonpicker);
		mReasonPicker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PickertBtnClick(v);
			}
		});
		// Both calls are repeated in onResume. The flag guards keep the receiver from being
		// registered twice.
		doBindService();
		registerLogUploaderReceiver();
		// Prefills the reporter field with the name saved at the last send.
		getPref();
	}
	
	@Override
	public void onResume(){
		Log.d("LogUploader", "onResume");
		super.onResume();
		doBindService();
		registerLogUploaderReceiver();
		// The file-status receiver is registered only here, not in onCreate.
		registerLogCreaterReceiver();
		// Resets the send button from PROCESSSTATUS each time the screen resumes.
		updateButton();
	}
	
	@Override
	protected void onDestroy() {
		Log.d("LogUploader", "onDestroy");
		super.onDestroy();
		// The unregister helpers check their flags, so a receiver that was never registered is
		// skipped.
		unbindService(mConnection);
		unregisterLogUploaderReceiver();
		unregisterLogCreaterReceiver();
		// Writes FIRST_START_FLAG=false, synchronously through commit, every time the activity is
		// destroyed.
		SharedPreferences firstStart = this.getSharedPreferences(
				"FIRST_START", Context.MODE_PRIVATE);
		firstStart.edit().putBoolean("FIRST_START_FLAG", false).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		int returnreason = 999;
		int returncategory = 999;
		switch (requestCode) {
		// Request code 1 is the Category picker started by PickertBtnClick. Both extras default to
		// 999 when absent. Any other request code leaves both at 999.
		case 1:
			returnreason  = data.getIntExtra("REASON", 999);
			returncategory = data.getIntExtra("CATEGORY", 999);
			Log.d("LogUploader", "return reason is"+toString(returnreason)+toString(returncategory));
			break;
		}
		// Every category passes its reason through. A category of 999, including one from a result
		// without that extra, resets the form to no reason.
		if(returncategory != 999){
		       // For example, reason 301 with category 300 sets the button label to the
		       // reason_can_not_make_call text and sets mReason to 301.
		       mReasonPicker.setText(toString(returnreason));
		       mReason = returnreason;
		}
		else
		{
			mReasonPicker.setText(getString(R.string.do_not_choose_reason));
			mReason = 999;
		}
	}

	/**
	 * Opens the Category picker. Its result comes back to onActivityResult with request code 1.
	 */
	private void PickertBtnClick(View v){
		Intent startintent = new Intent();
		startintent.setClass(context, Category.class);
		startActivityForResult(startintent, 1);
	}

	private View.OnClickListener send_button_listener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			SharedPreferences  task_status  = getApplicationContext().getSharedPreferences("PREF_LAST_MANUAL_TIME", Context.MODE_PRIVATE);
			long last_time_stamp = task_status.getLong("TIME", 0);
			long current_time_stamp = SystemClock.elapsedRealtime();
			long mtimebetween = current_time_stamp - last_time_stamp;
			// Set before validation, so it is true after any press, including one that is rejected
			// below.
			mManual = true;

			// For example, subject "Crash" and description "on boot" give "[Subject]:Crash
			// [Descriptions]:on boot".
			mDescription = "[Subject]:"+reason_subject.getText().toString()+" [Descriptions]:"+reason_desc.getText().toString();
			mReporter = reporter.getText().toString();
			// The checks run in this order. With no reason chosen, dialog 2 is shown. With item
			// number 0 and a blank description, dialog 1 is shown. Otherwise the report is sent.
			if(mReason == 999){
				CreateAlertDialog(2);
			}else{
		
					// Both branches build the same service intent. Only this branch demands a
					// non-blank description, and whitespace-only text counts as blank.
					if(mReasonItemNumber == 0){
						if(reason_desc.getText().toString().trim().equals("") == true){
							CreateAlertDialog(1);
						}else{
							CheckModemCrash();
							Intent myintent = new Intent(getApplicationContext(), LogUploaderService.class);
							myintent.setAction("manual-action");
							myintent.putExtra("reason", mReason);
							myintent.putExtra("modem_crash", mModem_Crash);
							myintent.putExtra("description", mDescription);
							myintent.putExtra("reporter", mReporter);
							// Takes the "*"-separated URI string written by
							// AddPicturesActivity.onPause and passes it as extraPics. It then
							// empties the stored string, so those pictures are not attached to a
							// later report.
							SharedPreferences sharedPreferences = getSharedPreferences(
									"sharedpreferences_add_pictures",
									Context.MODE_PRIVATE);
							if (sharedPreferences != null) {
								String uris = sharedPreferences.getString("sharedpreferences_uri", "");
								myintent.putExtra("extraPics", uris);
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("sharedpreferences_uri", "");
								editor.commit();
							}
							// Both services are started for the current foreground user.
							startServiceAsUser(myintent, UserHandle.CURRENT);

							Intent mTimeOutIntent = new Intent(getApplicationContext(), TimeOutService.class);
							mTimeOutIntent.setAction("startTimer");
							startServiceAsUser(mTimeOutIntent, UserHandle.CURRENT);
						}
					}	else{
						CheckModemCrash();
						Intent myintent = new Intent(getApplicationContext(), LogUploaderService.class);
						myintent.setAction("manual-action");
						myintent.putExtra("reason", mReason);
						myintent.putExtra("description", mDescription);
						myintent.putExtra("modem_crash", mModem_Crash);
						myintent.putExtra("reporter", mReporter);
						SharedPreferences sharedPreferences = getSharedPreferences(
								"sharedpreferences_add_pictures",
								Context.MODE_PRIVATE);
						if (sharedPreferences != null) {
							String uris = sharedPreferences.getString("sharedpreferences_uri", "");
							myintent.putExtra("extraPics", uris);
							SharedPreferences.Editor editor = sharedPreferences.edit();
							editor.putString("sharedpreferences_uri", "");
							editor.commit();
						}
						startServiceAsUser(myintent, UserHandle.CURRENT);

						Intent mTimeOutIntent = new Intent(getApplicationContext(), TimeOutService.class);
						mTimeOutIntent.setAction("startTimer");
						startServiceAsUser(mTimeOutIntent, UserHandle.CURRENT);
					}
					// Runs whenever a reason was chosen, even when the blank-description dialog
					// was shown instead of sending.
					setPref();
			}
		}
	};

	/**
	 * Reasons 301, 302 and 321, and the modem reasons 8002, 8003 and 12001, send modem_crash=1,
	 * and every other reason sends 0. This must run before the extras are filled.
	 */
	void CheckModemCrash() {

		switch (mReason) {
		case  301:
		case  302:
		case  321:
		case  8002:
		case  8003:
		case  12001:
			 mModem_Crash = 1;
			break;

		default:
			mModem_Crash = 0;
		}
	}

	private View.OnClickListener cancel_button_listener = new View.OnClickListener (){
		@Override
		public void onClick(View v){
			finish();
		}
	};

	private void updateButton() {
		Log.d("LogUploader", "update button");
		// Any other PROCESSSTATUS value leaves the button as it is.
		if(PROCESSSTATUS == LogUploaderService.STATUS_LOG_CREATER_PROCESSING){
			send_button.setClickable(false);
			send_button.setText(getString(R.string.processing_button));
		}else if(PROCESSSTATUS ==
				LogUploaderService.STATUS_LOG_CREATER_COMPLETE){
			send_button.setClickable(true);
			send_button.setText(getString(R.string.upload_button));
		}
	}

	/**
	 * Called when an upload completes. It empties the description and goes back to requiring one,
	 * but keeps the subject, reporter and chosen reason.
	 */
	private void clearData(){
		reason_desc.setText("");
		mDescription = "";
		mReasonItemNumber = 0;
	}

	private void setPref(){
		SharedPreferences settings = getSharedPreferences("USER_PREF", 
                Context.MODE_PRIVATE);
		
		settings.edit().putString("pref_reporter", reporter.getText().toString()).commit();      
	}
	
	private void getPref(){
		SharedPreferences settings = getSharedPreferences("USER_PREF", 
				Context.MODE_PRIVATE);
		// Yields an empty string when no name was ever saved.
		String name = settings.getString("pref_reporter", 
				"");
		reporter.setText(name);
	}

	private void registerLogUploaderReceiver(){
		if(mIsLogUploaderReceiver==false){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("uploader-status");
			registerReceiver(mLogUploaderReceiver, intentFilter);
			mIsLogUploaderReceiver = true;
		}
	}

	private void unregisterLogUploaderReceiver(){
		if(mIsLogUploaderReceiver==true){
			unregisterReceiver(mLogUploaderReceiver);
			mIsLogUploaderReceiver=false;
		}
	}

	private void registerLogCreaterReceiver(){
		if(mIsLogCreaterrReceiver==false){
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("file-status");
			registerReceiver(mLogCreaterReceiver, intentFilter);
			mIsLogCreaterrReceiver = true;
		}
	}

	private void unregisterLogCreaterReceiver(){
		if(mIsLogCreaterrReceiver==true){
			unregisterReceiver(mLogCreaterReceiver);
			mIsLogCreaterrReceiver=false;
		}
	}

	private BroadcastReceiver mLogUploaderReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing status defaults to 1. A start disables the button, a completion clears the
			// form and re-enables it, and a network error shows an alert only if a send was
			// pressed since the last alert.
			int status = intent.getIntExtra("status",
					1);
			Log.d("LogUploader", "getUploaderBroadcast: " + status);
			if(status ==
				HttpMultipartPostAsyncTask.STATUS_TASK_START){
				send_button.setClickable(false);
				send_button.setText(getString(R.string.processing_button));
			}else if(status ==
				HttpMultipartPostAsyncTask.STATUS_TASK_COMPLETE){
				clearData();
				send_button.setClickable(true);
				send_button.setText(getString(R.string.upload_button));
			}else if(status ==
				HttpMultipartPostAsyncTask.STATUS_ERROR_NETWORK){
				if(mManual){
					CreateAlertDialog(0);
					mManual = false;
				}
			}
		}
	};

	/**
	 * A processing status shows the progress dialog and disables sending. A complete status
	 * re-enables the button and then, through DismissProcessingDialog, closes the activity.
	 */
	private BroadcastReceiver mLogCreaterReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("status",
				1);
			Log.d("LogUploader", "getUploaderBroadcast: " + status);
			if(status ==
				LogUploaderService.STATUS_LOG_CREATER_PROCESSING){
				ShowProcessingDialog();
				send_button.setClickable(false);
				send_button.setText(getString(R.string.processing_button));
			}else if(status ==
				LogUploaderService.STATUS_LOG_CREATER_COMPLETE){
				send_button.setClickable(true);
				send_button.setText(getString(R.string.upload_button));
				DismissProcessingDialog();
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder iservice) {
	        // Casts to the service's local binder type. mService stays null until this callback
	        // runs and again after a disconnect.
	        mService = ((LogUploaderService.LogUploaderServiceBinder)iservice).getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};
	
	void doBindService() {
	    // BIND_AUTO_CREATE creates the service if it is not running, and the binding is made for
	    // the current foreground user.
	    bindServiceAsUser(new Intent(this, LogUploaderService.class), mConnection,
	    		Context.BIND_AUTO_CREATE, UserHandle.CURRENT);
	}

	/**
	 * Codes are 0 for a network error, 1 for an empty description and 2 for no reason. Any other
	 * code shows a dialog with empty title and message. The OK listener does nothing beyond the
	 * default close.
	 */
	private void CreateAlertDialog(int error){
		Log.d("LogUploader", "CreateAlertDialog: " + error);
		String title = "";
		String message = "";

		switch (error) {
		case 0:
			title = (String) getResources().getText(R.string.error_network_dialog_title);
			message = (String) getResources().getText(R.string.error_network_dialog_message);
		break;
		case 2:
			title = (String) getResources().getText(R.string.error_do_not_choose_reason_title);
			message = (String) getResources().getText(R.string.error_do_not_choose_reason_message);
		break;
		case 1:
			title = (String) getResources().getText(R.string.error_comment_empty_title);
			message = (String) getResources().getText(R.string.error_comment_empty_message);
		break;
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok,
		    new DialogInterface.OnClickListener() {
		    	@Override
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    	}
		    })
		.create();
		dialog.show();
	}

	private void ShowProcessingDialog(){
		// Each processing broadcast creates a new dialog, and only the latest one is kept for
		// dismissal.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getText(R.string.processing_button));
		// Non-cancelable, so the user cannot dismiss it before the complete broadcast arrives.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void DismissProcessingDialog(){
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		// finish runs even when no dialog exists, so every completion broadcast closes the screen.
		finish();
	}

	/**
	 * This overloads toString with an int and does not override Object.toString. Unknown codes
	 * return "". 102 and 400 map to the same label. Each code that ErrorTypes returns maps to the
	 * text that ErrorTypes listed for it.
	 */
	public String toString(int reasonorcategory) {
		// Several codes share a label by falling through: 222 and 17002, 231 and 5001, 302 and
		// 8002, 305 and 8001, 903 and 20901. For example, 8002 returns the reason_drop_call text.
		String returnstring = "";
		switch (reasonorcategory) {
		case 101:
			returnstring = getString(R.string.reason_UI_lag);
			break;
		case 102:
			returnstring = getString(R.string.Category_APP_Issue);
			break;
		case 211:
			returnstring = getString(R.string.reason_auto_reboot);
			break;
		case 212:
			returnstring = getString(R.string.reason_device_freeze);
			break;
		case 221:
			returnstring = getString(R.string.reason_power_consume_quickly);
			break;
		case 222:
		case 17002:
			returnstring = getString(R.string.reason_device_overheat);
			break;
		case 231:
		case 5001:
			returnstring = getString(R.string.reason_touch_panel_fail);
			break;
		case 301:
			returnstring = getString(R.string.reason_can_not_make_call);
			break;
		case 302:
		case 8002:
			returnstring = getString(R.string.reason_drop_call);
			break;
		case 305:
		case 8001:
			returnstring = getString(R.string.reason_poor_audio_quality);
			break;
		case 321:
			returnstring = getString(R.string.reason_can_not_connect_mobile_data);
			break;
		case 322:
			returnstring = getString(R.string.reason_can_not_connect_to_wifi);
			break;
		case 999:
			returnstring = getString(R.string.do_not_choose_reason);
			break;
		case 100:
			returnstring = getString(R.string.Category_System_Issue);
			break;
		case 200:
			returnstring = getString(R.string.Category_Phone_Issue);
			break;
		case 300:
			returnstring = getString(R.string.Category_Internet_Issue);
			break;
		case 400:
			returnstring = getString(R.string.Category_APP_Issue);
			break;
		case 500:
			returnstring = getString(R.string.Category_Suggestion_and_others_Issue);
			break;
		case 901:
			returnstring = getString(R.string.reason_software);
			break;
		case 902:
			returnstring = getString(R.string.reason_hardware);
			break;
		case 903:
		case 20901:
			returnstring = getString(R.string.reason_accessary);
			break;
		case 12002:
			returnstring = getString(R.string.reason_weak_wifi_connection);
			break;
		case 12001:
			returnstring = getString(R.string.reason_weak_mobile_data_connection);
			break;
		case 12900:
			returnstring = getString(R.string.reason_other_network_issue);
			break;
		case 17001:
			returnstring = getString(R.string.reason_battery_draining_quickly);
			break;
		case 17900:
			returnstring = getString(R.string.reason_other_power_issue);
			break;
		case 1001:
			returnstring = getString(R.string.reason_system_auto_reboot);
			break;
		case 4001:
			returnstring = getString(R.string.reason_system_not_responding);
			break;
		case 20902:
			returnstring = getString(R.string.reason_other_system_issue);
			break;
		case 18001:
			returnstring = getString(R.string.reason_fail_to_connect_bluetooth);
			break;
		case 18900:
			returnstring = getString(R.string.reason_other_bluetooth_issue);
			break;
		case 22001:
			returnstring = getString(R.string.reason_GPS_inaccurate);
			break;
		case 22002:
			returnstring = getString(R.string.reason_GPS_cannot_work);
			break;
		case 22900:
			returnstring = getString(R.string.reason_other_GPS_issue);
			break;
		case 21001:
			returnstring = getString(R.string.reason_camera_does_not_work);
			break;
		case 21002:
			returnstring = getString(R.string.reason_cannot_switch_rear);
			break;
		case 21003:
			returnstring = getString(R.string.reason_flash_not_working);
			break;
		case 21004:
			returnstring = getString(R.string.reason_photos_out_of_focus);
			break;
		case 21900:
			returnstring = getString(R.string.reason_other_camera_issue);
			break;
		case 8003:
			returnstring = getString(R.string.reason_no_signal);
			break;
		case 13001:
			returnstring = getString(R.string.reason_zenui);
			break;
		case 13900:
			returnstring = getString(R.string.reason_download_app);
			break;
		case 20903:
			returnstring = getString(R.string.reason_suggestions);
			break;
		}
		return returnstring;
	}
}
