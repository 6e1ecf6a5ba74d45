/*
 * Turns an incoming broadcast into a start of the Enduserfeedbacklog service, but only when its
 * boolean extra "USER_FEEDBACK" is true; the string extra "FEEDBACK_TYPE" is passed on under the
 * same key.
 */
package com.teltario.loguploader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class EndUserLogReceiver extends BroadcastReceiver {
	public static final String TAG = "EndUserLogReceiver";
	public static final String KEY_FOR_CATEGORY = "FEEDBACK_TYPE";
	private boolean userfeedback=false;
	private String USER_FEED_BACK_KEY = "USER_FEEDBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String type = intent.getStringExtra(KEY_FOR_CATEGORY);
        // Defaults to false, so a broadcast lacking the extra is only logged and starts nothing.
        userfeedback=intent.getBooleanExtra(USER_FEED_BACK_KEY, false);
         Log.d(TAG, "EndUserLogReceiver onReceive action: " + action+"type is:"+type);
         if(userfeedback){
        	 Intent i = new Intent(context, Enduserfeedbacklog.class);
        	 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         	 // The type may be null when the broadcast had no "FEEDBACK_TYPE" extra; it is
         	 // forwarded as is.
         	 i.putExtra(KEY_FOR_CATEGORY, type);
         	 context.startService(i);
         }
    }
}
